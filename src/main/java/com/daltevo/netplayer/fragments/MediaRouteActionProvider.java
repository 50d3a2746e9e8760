/*
 * Supplies a CastButton as the action view of a menu item, and lets the menu item's visibility
 * follow whether the button has a route. The static helpers look up the provider on a MenuItem and
 * forward to the instance methods. prepare must be called with an activity or fragment and a theme
 * when the menu is created, because it builds the button; until then onCreateActionView returns
 * null and isVisible is false. The button's route-changed callback calls refreshVisibility, and
 * overridesItemVisibility makes the menu consult isVisible.
 */
package com.daltevo.netplayer.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.daltevo.netcaster.R;

public class MediaRouteActionProvider extends ActionProvider
{
    private static final String TAG = "MediaRouteActionProvider";
    private CastButton mCastButton;
    private AppCompatActivity prepareActivity;
    private Fragment prepareFragment;
    private Resources.Theme theme;

    public MediaRouteActionProvider(Context context)
    {
        super(context);
    }

    /**
     * A null item is ignored; an item whose provider is of another type throws.
     */
    public static void unprepare(MenuItem item)
    {
        if (item != null)
        {
            getMyActionProvider(item).unprepare();
        }
    }

    public static CastButton getCastButton(MenuItem item)
    {
        return getMyActionProvider(item).getCastButton();
    }

    public CastButton getCastButton()
    {
        return mCastButton;
    }

    /**
     * Throws a RuntimeException when the item has no provider or one of another type.
     */
    private static MediaRouteActionProvider getMyActionProvider(MenuItem item)
    {
        ActionProvider provider = MenuItemCompat.getActionProvider(item);
        if (provider instanceof MediaRouteActionProvider)
        {
            return (MediaRouteActionProvider) provider;
        }
        throw new RuntimeException("Can only be called for a MediaRouteActionProvider MenuItem");
    }

    public static void prepare(MenuItem item, Fragment fragment, Resources.Theme theme)
    {
        getMyActionProvider(item).prepare(fragment, theme);
    }

    public static void prepare(MenuItem item, AppCompatActivity activity, Resources.Theme theme)
    {
        getMyActionProvider(item).prepare(activity, theme);
    }

    /**
     * Both prepare overloads replace the theme and build a new button.
     */
    public void prepare(AppCompatActivity activity, Resources.Theme theme)
    {
        this.theme = theme;
        this.prepareActivity = activity;
        createCastButton();
    }

    public void prepare(Fragment fragment, Resources.Theme theme)
    {
        this.theme = theme;
        this.prepareFragment = fragment;
        createCastButton();
    }

    public void unprepare()
    {


        if (mCastButton != null)
        {
            mCastButton.unprepare();
        }
    }

    @Override
    public View onCreateActionView()
    {
        return mCastButton;
    }


    /**
     * Builds the button with a context wrapped in the given theme, at the width of the
     * cast_button_action_width dimension and the full height of its parent, replacing any earlier
     * button.
     */
    private void createCastButton()
    {

        ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), theme);
        mCastButton = new CastButton(ctw);

        float w = getContext().getResources().getDimension(R.dimen.cast_button_action_width);
        mCastButton.setLayoutParams(new ViewGroup.LayoutParams((int) w, ViewGroup.LayoutParams.MATCH_PARENT));
        mCastButton.setHasRouteChangedListener(new CastButton.HasRouteChangedListener()
        {
            @Override
            public void onHasRouteChanged(boolean hasRoute)
            {
                refreshVisibility();
            }
        });


        // An activity passed to an earlier prepare takes precedence over a fragment passed later.
        if (prepareActivity != null)
        {
            mCastButton.prepare(prepareActivity);
        }
        else if (prepareFragment != null)
        {
            mCastButton.prepare(prepareFragment);
        }
        else
        {
            throw new RuntimeException("Must call MediaRouteActionProvider.prepare(menuItem,....) when the menu is created.");
        }

        // Applies the button's initial route state to the menu item.
        refreshVisibility();
    }

    @Override
    public boolean onPerformDefaultAction()
    {
        if (mCastButton != null)
        {
            // The result of showDialog is returned; without a button, false is returned.
            return mCastButton.showDialog();
        }
        return false;
    }

    @Override
    public boolean isVisible()
    {
        return mCastButton != null && mCastButton.hasRoute();
    }

    @Override
   public boolean overridesItemVisibility()
    {
        // Makes the menu use isVisible, so the item is shown only while the button has a route.
        return true;
    }


}
