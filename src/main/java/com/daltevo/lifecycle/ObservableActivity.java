/*
 * Makes an AppCompatActivity observable by turning its platform lifecycle callbacks into state
 * changes on an ObservableActivityDelegate, which notifies listeners. Entering a phase is reported
 * after the super call and leaving it before the super call, so listeners only see the activity
 * marked in a phase while it is actually in it. One extra reference is taken on first creation and
 * released only when the activity is finishing, so it outlasts recreation. All query and listener
 * methods forward to the delegate.
 */
package com.daltevo.lifecycle;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class ObservableActivity extends AppCompatActivity implements IObservableActivity {

    private ObservableActivityDelegate observableActivityDelegate = new ObservableActivityDelegate(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null saved state means a fresh start rather than a recreation after a configuration
        // change or process restore, so the extra reference is taken only once per logical
        // activity.
        if (savedInstanceState == null)
            observableActivityDelegate.incrementExtraReferenceCount();
        // Attach is reported before create, with the activity itself as the context.
        observableActivityDelegate.setAttached(true, this);
        observableActivityDelegate.setCreated(true);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        observableActivityDelegate.setViewCreated(true);
    }

    @Override
    protected void onDestroy() {
        observableActivityDelegate.setViewCreated(false);
        // isFinishing is false when the activity is destroyed only to be recreated, so the
        // reference is not released here; this matches the increment skipped in the recreated
        // instance's onCreate.
        if (isFinishing())
            observableActivityDelegate.decrementExtraReferenceCount();
        observableActivityDelegate.setCreated(false);
        observableActivityDelegate.setAttached(false, null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        observableActivityDelegate.setStarted(true);
    }

    @Override
    protected void onStop() {
        observableActivityDelegate.setStarted(false);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        observableActivityDelegate.setResumed(true);
    }

    @Override
    protected void onPause() {
        observableActivityDelegate.setResumed(false);
        super.onPause();
    }

    @Override
    public void addActivityListener(IObservableActivityListener listener) {
        observableActivityDelegate.addActivityListener(listener);
    }

    @Override
    public void removeActivityListener(IObservableActivityListener listener) {
        observableActivityDelegate.removeActivityListener(listener);
    }

    @Override
    public boolean isObservableCreated() { return observableActivityDelegate.isObservableCreated(); }

    @Override
    public boolean isObservableAttached() { return observableActivityDelegate.isObservableAttached(); }

    @Override
    public boolean isObservableViewCreated() { return observableActivityDelegate.isObservableViewCreated(); }

    @Override
    public boolean isObservableStarted() { return observableActivityDelegate.isObservableStarted(); }

    @Override
    public boolean isObservableResumed() { return observableActivityDelegate.isObservableResumed(); }

    @Override
    public int getObservableExtraReferenceCount() { return observableActivityDelegate.getObservableExtraReferenceCount(); }

    @Override
    public Fragment getObservedFragment() { return observableActivityDelegate.getObservedFragment(); }

    @Override
    public Activity getObservedActivity() { return observableActivityDelegate.getObservedActivity(); }

    @Override
    public Service getObservedService() { return observableActivityDelegate.getObservedService(); }

    @Override
    public Context getContext() {
        return this;
    }
}
