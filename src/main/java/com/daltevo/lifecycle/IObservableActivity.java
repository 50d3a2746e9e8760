/*
 * Defines one observation contract for activities, fragments and services. Listeners receive
 * paired lifecycle events (create/destroy, attach/detach, view created/destroyed, start/stop,
 * resume/pause) plus reference-count changes. Callers can also query whether each phase is
 * currently active. The getObserved accessors expose the underlying platform object. The nested
 * ObservableActivityListener gives empty bodies for every event, so a listener overrides only the
 * ones it needs.
 */
package com.daltevo.lifecycle;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import androidx.fragment.app.Fragment;

public interface IObservableActivity {
    Fragment getObservedFragment();
    Activity getObservedActivity();
    Service getObservedService();
    Context getContext();

    interface IObservableActivityListener {
        void onActivityCreated(IObservableActivity activity);
        void onActivityDestroyed(IObservableActivity activity);

        void onActivityAttached(IObservableActivity activity, Context context);
        void onActivityDetached(IObservableActivity activity);

        void onViewCreated(IObservableActivity activity);
        void onViewDestroyed(IObservableActivity activity);

        void onActivityStarted(IObservableActivity activity);
        void onActivityStopped(IObservableActivity activity);

        void onActivityResumed(IObservableActivity activity);
        void onActivityPaused(IObservableActivity activity);

        /**
         * Reported when an extra reference, separate from the lifecycle phases, is taken or
         * released; getObservableExtraReferenceCount gives the current total.
         */
        void onIncrementReferenceCount(IObservableActivity activity);
        void onDecrementReferenceCount(IObservableActivity activity);
    }

    void addActivityListener(IObservableActivityListener listener);
    void removeActivityListener(IObservableActivityListener listener);

    boolean isObservableCreated();
    boolean isObservableAttached();
    boolean isObservableViewCreated();
    boolean isObservableStarted();
    boolean isObservableResumed();
    int getObservableExtraReferenceCount();

    /**
     * Every method is empty, so a subclass that overrides only some events silently ignores all
     * the others.
     */
    class ObservableActivityListener implements IObservableActivityListener {
        @Override
        public void onActivityCreated(IObservableActivity activity) { }

        @Override
        public void onActivityDestroyed(IObservableActivity activity) { }

        @Override
        public void onActivityAttached(IObservableActivity activity, Context context) { }

        @Override
        public void onActivityDetached(IObservableActivity activity) { }

        @Override
        public void onViewCreated(IObservableActivity activity) { }

        @Override
        public void onViewDestroyed(IObservableActivity activity) { }

        @Override
        public void onActivityStarted(IObservableActivity activity) { }

        @Override
        public void onActivityStopped(IObservableActivity activity) { }

        @Override
        public void onActivityResumed(IObservableActivity activity) { }

        @Override
        public void onActivityPaused(IObservableActivity activity) { }

        @Override
        public void onIncrementReferenceCount(IObservableActivity activity) { }

        @Override
        public void onDecrementReferenceCount(IObservableActivity activity) { }
    };
}
