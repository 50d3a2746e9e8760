/*
 * Imitates an AppCompat action mode on a toolbar supplied by ActivityEx. The constructor saves the
 * toolbar's title, subtitle and background, links to whatever mode is already active on the
 * activity, wires the navigation and menu listeners and asks the Callback to build the menu. Modes
 * nest through previousActionMode, and once startActionModeEx stores a mode,
 * ActivityEx.currentActionMode points at the innermost one. finish hands the toolbar back to the
 * enclosing mode by re-running its invalidate and listener wiring. For the outermost mode it
 * instead restores the saved toolbar state and lets the activity hide the action bar frame.
 */
package com.daltevo.netplayer.controls;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.daltevo.netcaster.R;

public class ActionModeEx extends ActionMode
{
    /**
     * Lets the owner intercept both the toolbar's navigation button and the activity back key;
     * returning true keeps the mode open, returning false lets it finish.
     */
    public interface OnClickListener
    {
        boolean onBackPressed();
    }

    public interface Callback
    {
        boolean onCreateActionMode(ActionModeEx mode, Menu menu);
        /**
         * Runs on every invalidate right after the toolbar menu has been emptied, so it has to add
         * all of its items again each time.
         */
        boolean onPrepareActionMode(ActionModeEx mode, Menu menu);
        boolean onActionItemClicked(ActionModeEx mode, MenuItem item);
        void onDestroyActionMode(ActionModeEx mode);
    }

    @Override
    public Menu getMenu()
    {
        return toolbar.getMenu();
    }

    @Override
    public CharSequence getTitle()
    {
        return title;
    }

    @Override
    public CharSequence getSubtitle()
    {
        return subtitle;
    }

    @Override
    public View getCustomView()
    {
        return null;
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        // The inflater ignores the menu argument and inflates into this mode's toolbar, so a
        // callback inflating into any Menu still fills the toolbar.
        return new MenuInflater(activity)
        {
            @Override
            public void inflate(int menuRes, Menu menu)
            {
                toolbar.inflateMenu(menuRes);
            }
        };
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Cached so that invalidate can reapply it after a nested mode has written its own title
        // to the shared toolbar.
        this.title = title;
        toolbar.setTitle(title);
    }

    @Override
    public void setTitle(int resId)
    {
        setTitle(activity.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle)
    {
        this.subtitle = subtitle;
        toolbar.setSubtitle(subtitle);
    }

    @Override
    public void setSubtitle(int resId)
    {
        setSubtitle(activity.getString(resId));
    }

    @Override
    public void setCustomView(View view)
    {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void invalidate()
    {
        // Rebuilds the toolbar from this mode's own state; finish calls this on the enclosing mode
        // to undo whatever a nested mode put on the toolbar.
        clearMenu();
        Menu menu = toolbar.getMenu();
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle);
        callback.onPrepareActionMode(this, menu);
        refreshNavigationIcon();
    }

    @Override
    public void finish()
    {
        // Repeated calls return here, so onDestroyActionMode runs once per mode.
        if (finished)
        {
            return;
        }

        finished = true;

        // Pops this mode off the activity's chain before any callback runs, so code in
        // onDestroyActionMode already sees the enclosing mode, or null, as current.
        activity.currentActionMode = previousActionMode;

        // remove the click listeners for this mode
        removeOnClickListener();

        callback.onDestroyActionMode(this);

        if (previousActionMode != null)
        {
            // restore all the state and click listeners wired by the previous action mode
            previousActionMode.invalidate();
            previousActionMode.addOnClickListener();
        }
        else
        {
            // Outermost mode: put back the toolbar state captured in the constructor, then let the
            // activity fade out the frame.
            toolbar.setTitle(savedTitle);
            toolbar.setSubtitle(savedSubtitle);
            toolbar.setBackground(savedToolbarBackground);
            clearMenu();

            activity.onActionModeExFinished(this);
        }

        // Any menu click still delivered after this point returns false, because the menu listener
        // checks for a null callback.
        callback = null;
    }

    public void setIconTint(int color)
    {
        // A single empty state set matches every view state, so the one colour applies in every
        // state, pressed, disabled or normal.
        this.iconTint = new ColorStateList(
            new int[][] {new int[] {}},
            new int[] {color}
        );
    }

    public void setIconTint(ColorStateList colors)
    {
        this.iconTint = colors;
    }

    public void setNavigationIcon(int resId)
    {
        // Only stored; the toolbar shows the new icon the next time refreshNavigationIcon runs,
        // from invalidate.
        navigationIcon = resId;
    }

    public void setNavigationOnClickListener(OnClickListener listener)
    {
        this.onClickListener = listener;
    }


    // ----------------------------------------------------------------------------------------- //
    // implementation
    // ----------------------------------------------------------------------------------------- //

    private final ActivityEx activity;
    private final Toolbar toolbar;
    private final Drawable savedToolbarBackground;
    private int navigationIcon = R.drawable.ic_arrow_back_white_24dp;
    private ColorStateList iconTint;
    private int currentNavigatonIcon;
    private Drawable currentNavigationDrawable;
    private CharSequence title;
    private CharSequence subtitle;
    private CharSequence savedTitle;
    private CharSequence savedSubtitle;
    /**
     * The mode that was current when this one was built; null for the outermost mode.
     */
    private ActionModeEx previousActionMode;
    private Callback callback;
    private boolean finished;
    private OnClickListener onClickListener;

    ActionModeEx(ActivityEx activity, Toolbar toolbar, Callback callback)
    {
        this.activity = activity;
        this.toolbar = toolbar;
        // Captured before this mode touches the toolbar; when nested these are the enclosing
        // mode's values, but finish restores them only for the outermost mode.
        this.savedTitle = toolbar.getTitle();
        this.savedSubtitle = toolbar.getSubtitle();
        this.savedToolbarBackground = toolbar.getBackground();
        // ActivityEx assigns currentActionMode only after this constructor returns, so it still
        // holds the enclosing mode here.
        this.previousActionMode = activity.currentActionMode;
        this.callback = callback;

        // Replaces the enclosing mode's toolbar listeners; finish re-adds them on that mode.
        addOnClickListener();

        clearMenu();
        Menu menu = toolbar.getMenu();
        callback.onCreateActionMode(this, menu);
        refreshNavigationIcon();
    }

    /**
     * Back-key path: it consumes the key only when a navigation listener is set. Without one it
     * returns false and the activity handles back as usual, unlike the navigation button, which
     * finishes the mode either way.
     */
    boolean onActivityBackPressed()
    {
        if (onClickListener != null)
        {
            if (finished)
            {
                return false;
            }

            if (!onClickListener.onBackPressed())
            {
                finish();
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    private void refreshNavigationIcon()
    {
        if (iconTint != null)
        {
            // With a tint, the drawable is rebuilt when the resource differs from
            // currentNavigatonIcon or nothing is cached. mutate gives this copy its own state, so
            // the tint does not spread to other drawables loaded from the same resource.
            if ((navigationIcon != currentNavigatonIcon) || (currentNavigationDrawable == null))
            {
                currentNavigationDrawable = DrawableCompat.wrap(activity.getResources().getDrawable(navigationIcon, activity.getTheme())).mutate();
                DrawableCompat.setTintList(currentNavigationDrawable, iconTint);
                toolbar.setNavigationIcon(currentNavigationDrawable);
            }
        }
        else
        {
            toolbar.setNavigationIcon(navigationIcon);
        }
    }

    private void clearMenu()
    {
        Menu menu = toolbar.getMenu();
        // Removes by the id of whatever item is first, until the menu is empty.
        while(menu.size() != 0)
        {
            menu.removeItem(menu.getItem(0).getItemId());
        }
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClickListener = new Toolbar.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            if (callback != null)
            {
                return callback.onActionItemClicked(ActionModeEx.this, item);
            }
            else
            {
                return false;
            }
        }
    };

    /**
     * Navigation button: it finishes the mode unless a listener returns true, and clicks that
     * arrive after finish are ignored.
     */
    private View.OnClickListener onClickWrapper = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (finished)
            {
                return;
            }

            if (onClickListener != null)
            {
                if (onClickListener.onBackPressed())
                {
                    return;
                }
            }

            finish();
        }
    };

    private void removeOnClickListener()
    {
        toolbar.setNavigationOnClickListener(null);
        toolbar.setOnMenuItemClickListener(null);
    }

    private void addOnClickListener()
    {
        toolbar.setNavigationOnClickListener(onClickWrapper);
        toolbar.setOnMenuItemClickListener(onMenuItemClickListener);
    }
}
