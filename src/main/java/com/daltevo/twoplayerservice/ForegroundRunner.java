/*
 * Runs a task on a Handler's thread and blocks the calling thread until the task reports through
 * its callback. It then returns the result or rethrows the reported exception. The task may finish
 * after its run method returns, because completion is signalled only by the callback.
 */
package com.daltevo.twoplayerservice;

import android.os.Handler;

public class ForegroundRunner {
    public static <T> T execute(Handler handler, ForegroundTask<T> task) throws InterruptedException, Exception {
        return new ForegroundRunnable<T>(task).execute(handler);
    }

    private static class ForegroundRunnable<T> implements Runnable {
        private ForegroundTask<T> task;
        private boolean complete;
        private T result;
        private Exception exception;
        private Object syncLock = new Object();

        public ForegroundRunnable(ForegroundTask<T> task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.run(new Callback<T>() {
                @Override
                public void setResult(T value) {
                    synchronized (syncLock) {
                        result = value;
                        complete = true;
                        syncLock.notify();
                    }
                }

                @Override
                public void setException(Exception e) {
                    synchronized (syncLock) {
                        exception = e;
                        complete = true;
                        syncLock.notify();
                    }
                }
            });
        }

        /**
         * Posting while holding syncLock means the callback cannot set complete and notify before
         * this thread waits, since wait releases the lock. The loop also absorbs spurious wakeups.
         * Calling this on the Handler's own thread would block that thread, and the task would
         * never run.
         */
        T execute(Handler handler) throws InterruptedException, Exception {
            synchronized (syncLock) {
                handler.post(this);
                do {
                    syncLock.wait();
                } while (!complete);
            }
            if (exception != null) {
                throw exception;
            }
            return result;
        }
    }

    public interface Callback<T> {
        void setResult(T value);

        void setException(Exception e);
    }

    public interface ForegroundTask<T> {
        void run(Callback<T> callback);
    }
}
