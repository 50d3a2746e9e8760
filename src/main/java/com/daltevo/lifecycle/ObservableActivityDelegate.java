/*
 * Holds the lifecycle state of one activity, fragment or service and passes each state change on
 * to registered listeners. The owner calls the set methods from its platform callbacks. Each
 * setter ignores calls that leave the state unchanged, so a phase transition fires one event.
 * Attaching stores the context that listeners receive, and detaching clears it. The extra
 * reference count is kept separately and changes only through the increment and decrement methods,
 * both of which also notify listeners.
 */
package com.daltevo.lifecycle;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ObservableActivityDelegate implements IObservableActivity {

    /**
     * Listeners are called in registration order. A listener registered twice is called twice, and
     * remove drops only its first occurrence.
     */
    private List<IObservableActivity.IObservableActivityListener> listeners = new ArrayList<>();
    private boolean created;
    private boolean attached;
    private boolean viewCreated;
    private boolean started;
    private boolean resumed;
    /**
     * Only one of activity, fragment and service is set, by whichever constructor was used; the
     * no-argument constructor leaves all three null.
     */
    private AppCompatActivity activity;
    private Fragment fragment;
    private Service service;
    private Context context;
    private int extraReferenceCount;

    public ObservableActivityDelegate() { }

    public ObservableActivityDelegate(AppCompatActivity activity) {
        this.activity = activity;
    }

    public ObservableActivityDelegate(Fragment fragment) {
        this.fragment = fragment;
    }

    public ObservableActivityDelegate(Service service) {
        this.service = service;
    }

    public Service getObservedService() { return service; }

    @Override
    public Fragment getObservedFragment() {
        return fragment;
    }

    @Override
    public Activity getObservedActivity() {
        // The fragment fallback yields the fragment's host activity, which is null while the
        // fragment is not attached.
        if (activity != null)
            return activity;
        if (fragment != null)
            return fragment.getActivity();
        return null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void addActivityListener(IObservableActivity.IObservableActivityListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeActivityListener(IObservableActivity.IObservableActivityListener listener) {
        listeners.remove(listener);
    }

    private void fireOnCreate() {
        // The index loop re-reads the size on each pass, so a listener added during dispatch is
        // also called in the same round.
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onActivityCreated(this);
    }

    private void fireOnDestroy() {
        // Listeners are copied first because one may remove itself in onActivityDestroyed, as
        // ViewModel's lifetime manager does. Iterating the live list by index would then skip the
        // next listener.
        IObservableActivity.IObservableActivityListener[] array = new IObservableActivity.IObservableActivityListener[listeners.size()];
        array = listeners.toArray(array);

        for (int f = 0; f < array.length; f++)
            array[f].onActivityDestroyed(this);
    }

    public boolean isObservableCreated() { return created; }

    public void setCreated(boolean created) {
        // An unchanged value returns without firing, so repeated calls are harmless and never
        // double-count in listeners.
        if (this.created == created)
            return;
        this.created = created;
        if (this.created)
            fireOnCreate();
        else
            fireOnDestroy();
    }

    @Override
    public boolean isObservableAttached() { return attached; }

    public void setAttached(boolean attached, Context context) {
        if (this.attached == attached)
            return;
        this.attached = attached;

        if (this.attached) {
            // The context is stored before listeners run, so getContext returns it inside
            // onActivityAttached.
            this.context = context;
            fireOnAttached();
        }
        else {
            Context c = this.context;
            // The context is cleared before firing, so getContext already returns null inside
            // onActivityDetached.
            this.context = null;
            fireOnDetached();
        }
    }

    @Override
    public boolean isObservableViewCreated() { return viewCreated; }

    public void setViewCreated(boolean viewCreated) {
        if (this.viewCreated == viewCreated)
            return;
        this.viewCreated = viewCreated;
        if (this.viewCreated)
            fireOnViewCreated();
        else
            fireOnViewDestroyed();
    }

    @Override
    public boolean isObservableStarted() { return started; }

    public void setStarted(boolean started) {
        if (this.started == started)
            return;
        this.started = started;
        if (this.started)
            fireOnStart();
        else
            fireOnStop();
    }

    @Override
    public boolean isObservableResumed() { return resumed; }

    public void setResumed(boolean resumed) {
        if (this.resumed == resumed)
            return;
        this.resumed = resumed;
        if (this.resumed)
            fireOnResume();
        else
            fireOnPause();
    }

    private void fireOnStart() {
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onActivityStarted(this);
    }

    private void fireOnViewCreated() {
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onViewCreated(this);
    }

    private void fireOnViewDestroyed() {
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onViewDestroyed(this);
    }

    private void fireOnStop() {
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onActivityStopped(this);
    }

    private void fireOnResume() {
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onActivityResumed(this);
    }

    private void fireOnPause() {
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onActivityPaused(this);
    }

    private void fireOnAttached() {
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onActivityAttached(this, this.context);
    }

    private void fireOnDetached() {
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onActivityDetached(this);
    }

    public void incrementExtraReferenceCount() {
        // The count is incremented before notifying, so listeners see the new count.
        extraReferenceCount++;
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onIncrementReferenceCount(this);
    }

    public void decrementExtraReferenceCount() {
        // Listeners are notified before the count drops, so they still see the old value.
        for (int f = 0; f < listeners.size(); f++)
            listeners.get(f).onDecrementReferenceCount(this);
        extraReferenceCount--;
    }

    @Override
    public int getObservableExtraReferenceCount() { return extraReferenceCount; }

}
