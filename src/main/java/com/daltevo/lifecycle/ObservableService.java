/*
 * Makes a Service observable through an ObservableActivityDelegate. onCreate reports create and
 * attach, with the service as context, and onDestroy reports the reverse. Only these two phases
 * and listener registration are forwarded. The class is abstract and leaves the remaining
 * interface methods to subclasses.
 */
package com.daltevo.lifecycle;

import android.app.Service;
import android.content.Context;

public abstract class ObservableService extends Service implements IObservableActivity {

    private ObservableActivityDelegate observableActivityDelegate = new ObservableActivityDelegate(this);

    @Override
    public void addActivityListener(IObservableActivityListener listener) {
        observableActivityDelegate.addActivityListener(listener);
    }

    @Override
    public void removeActivityListener(IObservableActivityListener listener) {
        observableActivityDelegate.removeActivityListener(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        observableActivityDelegate.setCreated(true);
        // Attach is nested inside create and undone before destroy.
        observableActivityDelegate.setAttached(true, this);
    }

    @Override
    public void onDestroy() {
        observableActivityDelegate.setAttached(false, null);
        observableActivityDelegate.setCreated(false);
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }
}
