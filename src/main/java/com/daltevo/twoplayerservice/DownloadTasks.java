/*
 * Keeps a local mirror of the copy service's active and finished download tasks and passes its
 * changes on to listeners. The constructor registers a binder observer with the service. Each
 * observer callback arrives on a binder thread, posts a Runnable to a Handler, and the Runnable
 * updates the two task lists on that Handler's thread and then fires the matching Listener events
 * there. onAttach replaces both lists with the service's snapshot, and later callbacks add, move,
 * update or drop single entries by task id. close unregisters the observer once.
 */
package com.daltevo.twoplayerservice;

import android.os.Handler;
import android.os.RemoteException;

import com.daltevo.twoplayerservice.copyservice.DownloadError;
import com.daltevo.twoplayerservice.copyservice.DownloadTaskStatus;
import com.daltevo.twoplayerservice.copyservice.ICopyService;
import com.daltevo.twoplayerservice.copyservice.ICopyServiceObserver;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class DownloadTasks implements Closeable {

    /**
     * Events fire on the Handler's thread after the task lists have been updated. Each passes this
     * DownloadTasks as caller, so one listener can serve several instances.
     */
    public interface Listener {
        /**
         * Called after the object is attached to the remote service.
         */
        void onDownloadTasksAttached(DownloadTasks caller);

        void onDownloadTasksChanged(DownloadTasks caller);

        void onTaskStatusChanged(DownloadTasks caller, long idTask, DownloadTaskStatus status);

        void onTaskCompleted(DownloadTasks caller, DownloadTaskStatus status);

        void onTaskAdded(DownloadTasks caller, DownloadTaskStatus status);

        /**
         * Called when an error is reported for the task
         */
        void onTaskErrorListChanged(DownloadTasks caller, long idTask, ArrayList<DownloadError> newValue);

        void onRunningTaskChanged(DownloadTasks caller, DownloadTaskStatus previousTask, DownloadTaskStatus currentTask);

        void onPauseChanged(DownloadTasks caller, DownloadTaskStatus task);

        // wasActive == true for an active task
        void onTaskRemoved(DownloadTasks caller, boolean wasActive, DownloadTaskStatus status);
    }

    /**
     * Plain list that every fire method iterates with for-each, so adding or removing a listener
     * from inside a callback can throw ConcurrentModificationException.
     */
    private List<Listener> listeners = new ArrayList<Listener>();
    /**
     * Tasks the service has not yet reported as completed; onTaskCompleted moves an entry from
     * here to finishedTasks.
     */
    private ArrayList<DownloadTaskStatus> activeTasks = new ArrayList<DownloadTaskStatus>();
    private ArrayList<DownloadTaskStatus> finishedTasks = new ArrayList<DownloadTaskStatus>();

    private final ICopyService copyService;
    /**
     * Id the service returned on registration, needed to unregister. close sets it to -1 to mark
     * the observer as already removed.
     */
    private long observerId;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The Handler field is created during construction with no Looper argument, so this must run
     * on a thread that has a Looper. Callbacks are posted rather than handled inline, so listeners
     * added on that thread right after construction still receive the events.
     */
    public DownloadTasks(ICopyService copyService) throws RemoteException {
        this.copyService = copyService;
        observerId = copyService.addCopyServiceObserver(observer);
    }

    private void firePauseChanged(DownloadTaskStatus task, boolean value) {
        for (Listener i : listeners) {
            i.onPauseChanged(this, task);
        }
    }


    private void fireRunningTaskChanged(DownloadTaskStatus previouslyRunning, DownloadTaskStatus nowRunning) {
        for (Listener i : listeners) {
            i.onRunningTaskChanged(this, previouslyRunning, nowRunning);
        }
    }

    private void fireTaskRemoved(boolean wasActive, DownloadTaskStatus status) {
        for (Listener i : listeners) {
            i.onTaskRemoved(this, wasActive, status);
        }
    }

    /**
     * Bound to the constructing thread's Looper. Every observer callback posts here, so list
     * changes and listener calls all happen on that thread.
     */
    private Handler handler = new Handler();

    private boolean isActiveTask(long taskId) {
        for (int i = 0; i < activeTasks.size(); i++) {
            if (activeTasks.get(i).getId() == taskId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search of active tasks first, then finished ones. Returns null when neither list
     * holds the id, and the callbacks that use it then skip both the update and the event.
     */
    private DownloadTaskStatus getStatus(long taskId) {
        for (int i = 0; i < activeTasks.size(); i++) {
            if (activeTasks.get(i).getId() == taskId) {
                return activeTasks.get(i);
            }
        }
        for (int i = 0; i < finishedTasks.size(); i++) {
            if (finishedTasks.get(i).getId() == taskId) {
                return finishedTasks.get(i);
            }
        }
        return null;
    }

    private void fireOnTaskCompleted(DownloadTaskStatus status) {
        for (Listener i : listeners) {
            i.onTaskCompleted(this, status);
        }
    }

    private void fireOnTaskAdded(DownloadTaskStatus status) {
        for (Listener i : listeners) {
            i.onTaskAdded(this, status);
        }
    }

    private void fireTaskErrorListChanged(DownloadTaskStatus status) {
        for (Listener i : listeners) {
            i.onTaskErrorListChanged(this, status.getId(), status.getErrorMessages());
        }
    }

    private void fireOnAttached() {
        for (Listener i : listeners) {
            i.onDownloadTasksAttached(this);
        }
    }

    private void fireTasksChanged() {
        for (Listener i : listeners) {
            i.onDownloadTasksChanged(this);
        }
    }


    private void fireTaskStatusChanged(long taskId, DownloadTaskStatus task) {
        for (Listener i : listeners) {
            i.onTaskStatusChanged(this, taskId, task);
        }
    }


    /**
     * Binder stub handed to the service. Its methods capture their arguments as finals and defer
     * all work to the Handler instead of touching the lists from a binder thread.
     */
    private ICopyServiceObserver observer = new ICopyServiceObserver.Stub() {
        @Override
        public void onTaskAdded(final DownloadTaskStatus task) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Listeners get the specific event first and then the general list-changed
                    // event; completion and removal keep the same order.
                    activeTasks.add(task);
                    fireOnTaskAdded(task);
                    fireTasksChanged();
                }
            });
        }

        @Override
        public void onAttach(final DownloadTaskStatus[] activeTasks, final DownloadTaskStatus[] finishedTasks) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces rather than merges, so the service's snapshot wins over any earlier
                    // local state. DownloadTasks.this is required because the parameters shadow
                    // the fields.
                    DownloadTasks.this.activeTasks.clear();
                    for (int i = 0; i < activeTasks.length; i++) {
                        DownloadTasks.this.activeTasks.add(activeTasks[i]);
                    }
                    DownloadTasks.this.finishedTasks.clear();
                    for (int i = 0; i < finishedTasks.length; i++) {
                        DownloadTasks.this.finishedTasks.add(finishedTasks[i]);
                    }
                    fireOnAttached();
                    fireTasksChanged();
                }
            });
        }

        @Override
        public void onTaskStatusChanged(final long idTask, final int progress, final String statusMessage) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadTaskStatus status = getStatus(idTask);
                    if (status != null) {
                        status.setStatus(progress, statusMessage);
                        fireTaskStatusChanged(idTask, status);
                    }
                }
            });
        }

        @Override
        public void onTaskCompleted(final long idTask, final long timeStamp) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Example: active [5, 7], completed id 7 → 7 is removed, stamped, flagged
                    // finished and appended to finishedTasks, leaving active [5]. If the id is not
                    // active, status stays null and listeners still receive onTaskCompleted with
                    // null.
                    DownloadTaskStatus status = null;
                    for (int i = 0; i < activeTasks.size(); i++) {
                        if (activeTasks.get(i).getId() == idTask) {
                            status = activeTasks.remove(i);
                            status.setTimeStamp(timeStamp);
                            break;
                        }
                    }
                    if (status != null) {
                        finishedTasks.add(status);
                        status.setIsFinished(true);
                    }
                    fireOnTaskCompleted(status);
                    fireTasksChanged();
                }
            });
        }

        @Override
        public void onTaskRemoved(final long idTask) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // wasActive tells listeners which list held the task. Unlike completion, a
                    // removal for an unknown id produces no notification at all.
                    DownloadTaskStatus status = null;
                    boolean wasActive = false;
                    for (int i = 0; i < activeTasks.size(); i++) {
                        if (activeTasks.get(i).getId() == idTask) {
                            status = activeTasks.remove(i);
                            wasActive = true;
                            break;
                        }
                    }
                    for (int i = 0; i < finishedTasks.size(); i++) {
                        if (finishedTasks.get(i).getId() == idTask) {
                            status = finishedTasks.remove(i);
                            break;
                        }
                    }
                    if (status != null) {
                        fireTaskRemoved(wasActive, status);
                        fireTasksChanged();
                    }
                }
            });
        }

        @Override
        public void onTaskError(final long idTask, final DownloadError errorMessage) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadTaskStatus status = getStatus(idTask);
                    if (status != null) {
                        // Errors are de-duplicated by id, so a second report of the same error id
                        // leaves the list unchanged. Listeners are still notified with the task's
                        // full current error list.
                        boolean found = false;
                        for (int i = 0; i < status.getErrorMessages().size(); i++) {

                            if (status.getErrorMessages().get(i).getId() == errorMessage.getId()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            status.addError(errorMessage);
                        }
                        fireTaskErrorListChanged(status);
                    }
                }
            });
        }

        @Override
        public void onRunningTaskChanged(final long idTaskWhichIsNowRunning) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Example: active tasks 5 (running) and 7, now-running id 7 → 5 is cleared and
                    // becomes previouslyRunning, 7 is set and becomes nowRunning, and listeners
                    // get (5, 7). If 7 were already the only running task, both stay null and
                    // nothing fires.
                    DownloadTaskStatus previouslyRunning = null;
                    DownloadTaskStatus nowRunning = null;
                    for (int i = 0; i < activeTasks.size(); i++) {
                        DownloadTaskStatus status = activeTasks.get(i);
                        if (status.getId() == idTaskWhichIsNowRunning) {
                            if (!status.isRunning()) {
                                status.setRunning(true);
                                nowRunning = status;
                            }
                        } else if (status.isRunning()) {
                            status.setRunning(false);
                            previouslyRunning = status;
                        }
                    }
                    if (previouslyRunning != null || nowRunning != null) { // only notify of an actual change
                        fireRunningTaskChanged(previouslyRunning, nowRunning);
                    }
                }
            });
        }

        @Override
        public void onPauseChanged(final long idTask, final boolean value) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only active tasks are searched. For an id that is not active, status stays
                    // null and listeners receive onPauseChanged with null.
                    DownloadTaskStatus status = null;
                    for (int i = 0; i < activeTasks.size(); i++) {
                        DownloadTaskStatus task = activeTasks.get(i);
                        if (task.getId() == idTask) {
                            task.setPaused(value);
                            status = task;
                            break;
                        }
                    }
                    firePauseChanged(status, value);
                }
            });
        }

    };

    @Override
    public void close() {
        // Guarded so that repeated close calls unregister only once. A RemoteException from the
        // service is swallowed and the id is cleared anyway.
        if (observerId != -1) {

            try {
                copyService.removeCopyServiceObserver(observerId);
            } catch (RemoteException e) {
                // too bad.
            }
            observerId = -1;
        }
    }

    /**
     * Returns the internal list itself, not a copy. It changes on the Handler's thread, so read it
     * there and don't modify it.
     */
    public List<DownloadTaskStatus> getActiveTasks() {
        return activeTasks;
    }

    public List<DownloadTaskStatus> getFinishedTasks() {
        return finishedTasks;
    }
}
