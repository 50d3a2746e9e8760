/*
 * Runs AsyncOperation work in order on a single background Android looper thread and posts each
 * completion back to a foreground handler. WorkerThread creates an InnerWorkerThread on first
 * Start or Execute and tears it down in close. The inner class owns the thread, its message
 * handler and the quitting flag. Each operation travels as a message to the background handler,
 * runs there and stores any exception in its Exception field; onComplete is then posted to the
 * foreground handler. Once quitting begins, operations are no longer run but still complete with
 * an InterruptedException.
 */
package com.daltevo.twoplayer.asyncio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class WorkerThread
{
    String threadName;
    InnerWorkerThread workerThread;

    boolean isStarted;

    public synchronized boolean getIsStarted() { return isStarted; }
    private synchronized void setIsStarted(boolean value) { isStarted = value; }

    public WorkerThread(String threadName)
    {
        this.threadName = threadName;
    }

    /**
     * Blocks until the background handler exists. It must be called on a thread that has a Looper,
     * because the inner constructor's Handler binds to the caller's looper, and every onComplete
     * runs there.
     */
    public synchronized void Start() throws InterruptedException {
        if(!getIsStarted()) {
            workerThread = new InnerWorkerThread(threadName);
            setIsStarted(true);
        }
    }

    public void Stop()
    {
        if(!getIsStarted())
            return;

        // Need to adapt this to support draining pending tasks.

    }

    /**
     * If starting fails, the operation is dropped and its onComplete is never called.
     */
    public void Execute(AsyncOperation operation) {

        if (!getIsStarted())
            try {
                Start();
            } catch (Exception e) {
                return;
            }

        workerThread.Execute(operation);
    }

    /**
     * Messages already queued still get handled, and each completes with InterruptedException
     * instead of running. After close, the next Execute builds a fresh thread.
     */
    public void close()
    {
        if(workerThread != null) {
            workerThread.Quit();
            workerThread = null;
        }

        setIsStarted(false);
    }

    static class InnerWorkerThread implements Runnable, Handler.Callback
    {
        public InnerWorkerThread(String threadName) throws InterruptedException {
            threadStartLatch = new CountDownLatch(1);
            mForegroundHandler = new Handler();
            mThread = new Thread(this, "2Player worker thread.");
            // Priority 3 is below Thread.NORM_PRIORITY (5). Daemon status lets the process exit
            // without stopping this thread.
            mThread.setPriority(3);
            mThread.setDaemon(true);
            // This name replaces the one given to the Thread constructor.
            mThread.setName(threadName);

            mThread.start();

            // Wait until the worker thread has created its handler.
            threadStartLatch.await();
        }

        public void Execute(final AsyncOperation operation)
        {
            // An operation submitted after Quit skips the background thread and completes on the
            // foreground handler with InterruptedException.
            if(getIsQuitting())
            {
                operation.Exception = new InterruptedException();

                final AsyncOperation myOp = operation;
                mForegroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        myOp.onComplete(myOp.Exception);
                    }
                });
            }
            else
            {
                Message message = mThreadHandler.obtainMessage(MSG_EXECUTE, operation);
                mThreadHandler.sendMessage(message);
            }
        }

        public void Quit() {
            // Setting the flag first also sends any later Execute call straight to the foreground
            // handler.
            setIsQuitting(true);
            Message message = mThreadHandler.obtainMessage(MSG_QUIT);
            // The quit message goes behind queued work, which completes with an
            // InterruptedException before Looper.quit() runs.
            mThreadHandler.sendMessage(message);
        }

        /**
         * isQuitting is read and written on both threads, which is why these accessors are
         * synchronized.
         */
        public synchronized boolean getIsQuitting()
        {
            return isQuitting;
        }

        public synchronized void setIsQuitting(boolean value)
        {
            isQuitting = value;
        }

        final public int MSG_QUIT = 1;
        final public int MSG_EXECUTE = 2;

        boolean isQuitting;
        CountDownLatch threadStartLatch;

        Handler mThreadHandler, mForegroundHandler;
        Thread mThread;

        // Runnable methods - not to be called directly.
        @Override
        public void run()
        {
            // The handler must be created after Looper.prepare and before the latch is released,
            // so Execute never sees a null mThreadHandler.
            Looper.prepare();

            mThreadHandler = new Handler(this);
            threadStartLatch.countDown();

            Looper.loop();
        }

        @Override
        public boolean handleMessage(Message message)
        {
            switch (message.what) {

                case MSG_QUIT:
                    OnQuit();
                    // handleMessage runs on the background thread, so myLooper is its looper; any
                    // message queued after this one is dropped.
                    Looper.myLooper().quit();
                    return true;

                case MSG_EXECUTE: {
                    final AsyncOperation operation = (AsyncOperation) message.obj;
                    if (getIsQuitting())
                        operation.Exception = new InterruptedException();
                    else {
                        try {
                            // Exceptions from run are caught and stored, so one failing operation
                            // does not stop the loop for the ones after it.
                            operation.run();
                        } catch (Exception e) {
                            operation.Exception = e;
                        }
                    }

                    // onComplete runs on the foreground handler's thread whether the operation
                    // ran, failed or was skipped.
                    mForegroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            operation.onComplete(operation.Exception);
                        }
                    });
                }
            }

            return false;
        }

        private void OnQuit()
        {
        }
    }
}
