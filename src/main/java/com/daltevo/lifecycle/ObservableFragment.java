/*
 * Makes a Fragment observable by forwarding its platform lifecycle callbacks to an
 * ObservableActivityDelegate as state changes. Unlike the activity, it reports attach and detach
 * from onAttach and onDetach with the host context. View creation is reported from onViewCreated
 * and onDestroyView, and it takes no extra reference. Entering a phase is reported after the super
 * call and leaving it before the super call. getContext is not overridden here, so Fragment's own
 * getContext satisfies the interface.
 */
package com.daltevo.lifecycle;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public class ObservableFragment extends Fragment implements IObservableActivity {

    private ObservableActivityDelegate observableActivityDelegate = new ObservableActivityDelegate(this);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context passed in is the host, which the delegate keeps until detach.
        observableActivityDelegate.setAttached(true, context);
    }

    @Override
    public void onDetach() {
        observableActivityDelegate.setAttached(false, null);
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fires once the view exists, so listeners can reach it through
        // getObservedFragment().getView().
        observableActivityDelegate.setViewCreated(true);
    }

    @Override
    public void onDestroyView() {
        // Reported before the view is torn down, so listeners can drop their references to it
        // first.
        observableActivityDelegate.setViewCreated(false);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create is reported after attach, because the platform calls onAttach before onCreate.
        observableActivityDelegate.setCreated(true);
    }

    @Override
    public void onDestroy() {
        // Destroy is reported before super.onDestroy and before onDetach, which the platform calls
        // afterwards.
        observableActivityDelegate.setCreated(false);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        observableActivityDelegate.setStarted(true);
    }

    @Override
    public void onStop() {
        observableActivityDelegate.setStarted(false);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        observableActivityDelegate.setResumed(true);
    }

    @Override
    public void onPause() {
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
    public Fragment getObservedFragment() { return observableActivityDelegate.getObservedFragment(); }

    @Override
    public Activity getObservedActivity() { return observableActivityDelegate.getObservedActivity(); }

    @Override
    public Service getObservedService() { return observableActivityDelegate.getObservedService(); }

    @Override
    public int getObservableExtraReferenceCount() { return observableActivityDelegate.getObservableExtraReferenceCount(); }
}
