/*
 * Shares one view model per tag across any number of observed activities, fragments or services,
 * and destroys it once none of them holds it. A static registry maps each tag to a lifetime
 * manager that listens to every owner. Created phases, attached phases and extra references each
 * add to a single count, and their reversals subtract from it. When the count reaches zero,
 * onDestroy is called and the tag is dropped. While any owner is attached, exactly one of them
 * supplies the context for onAttach. Subclasses override the empty callbacks.
 */
package com.daltevo.lifecycle;

import android.content.Context;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewModel implements IViewModel {
    private static class ViewModelLifetimeManager extends IObservableActivity.ObservableActivityListener {
        private final IViewModel viewModel;
        private IObservableActivity attachedActivity;
        private List<IObservableActivity> activities = new ArrayList<>();
        private ArrayList<IObservableActivity> attachedActivities = new ArrayList<>();
        /**
         * Sum over all owners of created phases, attached phases and extra references; maybeFinish
         * checks it after each decrease.
         */
        private int finishReferenceCount;
        private final String tag;

        ViewModelLifetimeManager(IObservableActivity activity, IViewModel viewModel, String tag) {
            this.tag = tag;
            this.finishReferenceCount = 0;
            this.viewModel = viewModel;
            registry.put(tag, this);
            addActivity(activity);
        }

        @Override
        public void onActivityAttached(IObservableActivity activity, Context context) {
            attachedActivities.add(activity);
            finishReferenceCount++;
            // Only the first attached owner gives onAttach its context; later owners wait in
            // attachedActivities.
            if (attachedActivities.size() == 1) {
                attachedActivity = activity;
                viewModel.onAttach(context);
            }
        }

        @Override
        public void onActivityDetached(IObservableActivity activity) {
            attachedActivities.remove(activity);
            if (attachedActivity == activity) {
                viewModel.onDetach();
                // If the owner supplying the context leaves, the view model detaches and
                // reattaches to the oldest remaining owner. Example: A then B attach; when A
                // detaches, onDetach is followed by onAttach with B's context.
                if (attachedActivities.size() != 0) {
                    attachedActivity = attachedActivities.get(0);
                    viewModel.onAttach(attachedActivity.getContext());
                }
            }
            finishReferenceCount--;
            maybeFinish();
        }

        @Override
        public void onIncrementReferenceCount(IObservableActivity activity) {
            finishReferenceCount++;
        }

        @Override
        public void onDecrementReferenceCount(IObservableActivity activity) {
            finishReferenceCount--;
            maybeFinish();
        }

        @Override
        public void onActivityCreated(IObservableActivity activity) {
            finishReferenceCount++;
        }

        @Override
        public void onActivityDestroyed(IObservableActivity activity) {
            if (activity == null)
                throw new InvalidParameterException("Invalid activity");
            activity.removeActivityListener(this);
            activities.remove(activity);
            finishReferenceCount--;
            maybeFinish();
        }

        /**
         * Zero destroys the view model and frees the tag for a fresh instance. A negative count
         * means more releases than holds, and it throws.
         */
        private void maybeFinish() {
            if (finishReferenceCount == 0) {
                viewModel.onDestroy();
                registry.remove(tag);
            }
            if (finishReferenceCount < 0)
                throw new IllegalStateException("Reference count blown.");
        }

        public void addActivity(IObservableActivity activity) {
            activities.add(activity);
            activity.addActivityListener(this);

            // Catches up with phases the owner reached before this listener was added, since the
            // delegate fires only on later transitions. Example: a created, attached activity with
            // one extra reference adds 3.
            if (activity.isObservableCreated())
                onActivityCreated(activity);

            if (activity.isObservableAttached())
                onActivityAttached(activity, activity.getContext());

            if (activity.getObservableExtraReferenceCount() > 0)
                finishReferenceCount += activity.getObservableExtraReferenceCount();
        }
    }

    private static Map<String, ViewModelLifetimeManager> registry = new HashMap<>();

    public abstract static class Factory {
        public abstract IViewModel createInstance();
    }

    protected static IViewModel createInstance(IObservableActivity activity, String tag, Factory factory) {
        IViewModel result;
        ViewModelLifetimeManager subscription = registry.get(tag);
        // An existing tag reuses its view model, and the factory is not called.
        if (subscription != null) {
            subscription.addActivity(activity);
            return subscription.viewModel;
        }
        else {
            result = factory.createInstance();
            // onCreate runs before the manager is built, so it comes before any onAttach the
            // manager issues.
            result.onCreate();
            subscription = new ViewModelLifetimeManager(activity, result, tag);
            registry.put(tag, subscription);
            return result;
        }
    }

    protected static IViewModel getInstance(String tag) {
        ViewModelLifetimeManager subscription = registry.get(tag);
        // Returns null when no live view model has this tag, including after that view model was
        // destroyed.
        if (subscription == null)
            return null;
        return subscription.viewModel;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onAttach(Context context) {
    }

    @Override
    public void onDetach() {
    }
}
