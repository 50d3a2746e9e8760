/*
 * Implements the registry that an activity hosting ActivityTest instances needs, so the activity
 * can forward its own lifecycle and result callbacks here. Handlers are kept in a SparseArray
 * keyed by request code, and each one is removed before it is invoked, so a result is dispatched
 * at most once. Running tests are kept in a list guarded by its own lock, so attach and detach
 * calls can be broadcast to them.
 */
package com.daltevo.netplayer.tests;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class ActivityTestDelegate implements ActivityTest.ActivityResultRegistry
{
    private SparseArray<ActivityTest.ActivityResultHandler> activityResultRegistry =
            new SparseArray<ActivityTest.ActivityResultHandler>();
    private final List<ActivityTest> activityTests = new ArrayList<ActivityTest>();

    public void waitForActivityResult(int requestCode, ActivityTest.ActivityResultHandler handler)
    {
        activityResultRegistry.put(requestCode, handler);
    }

    public void onTestStarted(ActivityTest test)
    {
        synchronized (activityTests)
        {
            activityTests.add(test);
        }
    }

    public void onTestComplete(ActivityTest test)
    {
        synchronized (activityTests)
        {
            activityTests.remove(test);
        }
    }

    /**
     * Returns true when the code belongs to a waiting test, so the caller can handle any other
     * result itself. An unknown code leaves the registry unchanged.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        ActivityTest.ActivityResultHandler handler = activityResultRegistry.get(requestCode);
        if (handler != null)
        {
            activityResultRegistry.remove(requestCode);
            handler.onActivityResult(activity, resultCode, data);
            return true;
        }
        return false;
    }

    public void onAttach(Activity activity)
    {
        synchronized (activityTests)
        {
            for (ActivityTest test : activityTests)
                test.onAttach(activity);
        }
    }

    public void onDetach()
    {
        synchronized (activityTests)
        {
            for (ActivityTest test : activityTests)
                test.onDetach();
        }
    }
}
