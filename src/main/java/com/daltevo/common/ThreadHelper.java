/*
 * Runs an operation off the main thread while making the caller wait for it to finish. Off the
 * main looper it simply runs inline. On the main thread it is handed to an AsyncIoTask, and the
 * main thread blocks in VoidResultHolder until the task signals completion. Any RuntimeException
 * the operation threw is then rethrown to the caller.
 */
package com.daltevo.common;

import android.os.Looper;

public class ThreadHelper {
    public static void executeOnBackgroundThread(BackgroundOperation operation) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            operation.execute();
            return;
        }
        VoidResultHolder result = new VoidResultHolder();
        // A one-element array lets the anonymous task hand its failure back through a final local.
        final RuntimeException[] failure = new RuntimeException[1];
        new AsyncIoTask() {
            @Override
            protected void doInBackground() throws Exception {
                // Exceptions are caught and rethrown on the caller's thread so setResult always
                // runs. Without it, getResult would wait forever.
                try {
                    operation.execute();
                }
                catch (RuntimeException ex) {
                    failure[0] = ex;
                }
                result.setResult();
            }

            @Override
            protected void onPostExecute() {
            }

            @Override
            protected void onPostExecuteException(Exception e) {
            }
        }.execute();
        result.getResult();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    public interface BackgroundOperation {
        void execute();
    }

    private static class VoidResultHolder {
        private boolean complete;
        private final Object lock = new Object();

        public void setResult() {
            synchronized (lock) {
                complete = true;
                lock.notifyAll();
            }
        }

        /**
         * Loops on complete because wait may return spuriously. An interrupt does not end the
         * wait, but it is recorded and restored after completion so the caller can still see it.
         */
        public void getResult() {
            synchronized (lock) {
                boolean interrupted = false;
                while (!complete) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
        }
    }
}
