/*
 * Provides the 2-by-1 playback widget. It reuses all of TwoPlayerWidgetProvider's update logic but
 * reports its own component and inflates widget_2by1.
 */
package com.daltevo.twoplayer;

import android.content.ComponentName;
import android.widget.RemoteViews;

public class TwoPlayerSmallWidgetProvider extends TwoPlayerWidgetProvider 
{
    final static ComponentName SMALL_APPWIDGET = new ComponentName("com.daltevo.twoplayer", "com.daltevo.twoplayer.TwoPlayerSmallWidgetProvider");

    private static TwoPlayerSmallWidgetProvider sInstance;

    synchronized static TwoPlayerWidgetProvider getInstance() {
        if (sInstance == null) {
            sInstance = new TwoPlayerSmallWidgetProvider();
        }
        return sInstance;
    }

    public TwoPlayerSmallWidgetProvider() {
    	// generateView reads this flag and leaves the title and info text views unset for this
    	// layout.
    	isSmallWidget = true;
    }

    @Override
    protected ComponentName GetThisComponent() {
    	// hasInstances and pushUpdate use this name, so updates reach only small widget instances.
    	return SMALL_APPWIDGET;
    }
    
    @Override
    protected RemoteViews createRemoteView() {
    	return new RemoteViews("com.daltevo.twoplayer", R.layout.widget_2by1);    	
    }
}
