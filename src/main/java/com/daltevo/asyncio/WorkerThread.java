/*
 * Runs AsyncOperation tasks one at a time, in submission order, on a single daemon thread that
 * owns an Android Looper. Start creates the inner thread and blocks until its handler exists;
 * execute starts it on first use and sends each task as a message. The looper thread runs the
 * task, stores any exception and calls postCompletion. close marks the inner thread as quitting,
 * which fails later tasks with InterruptedException, and queues a message that stops the looper.
 */
package com.daltevo.asyncio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class WorkerThread
{
    String threadName;
    boolean isStarted;
    InnerWorkerThread workerThread;

    public WorkerThread(String threadName)
    {
        this.threadName = threadName;
    }

    public synchronized boolean getIsStarted() { return isStarted; }
    private synchronized void setIsStarted(boolean isStarted) { this.isStarted = isStarted; }
    /**
     * Synchronized and rechecking the flag, so concurrent first calls create only one inner
     * thread.
     */
    public synchronized void Start() throws InterruptedException
    {
        if(getIsStarted())
            return;
        // The constructor blocks until the new thread has prepared its Looper and handler, so
        // workerThread is usable as soon as this returns.
        workerThread = new InnerWorkerThread(threadName);
        setIsStarted(true);
    }

    public void Stop()
    {
        if(!getIsStarted())
            return;
    }

    public void execute(AsyncOperation task)
    {
        if(!getIsStarted())
        {
            try{
                Start();
            }catch(Exception ex)
            {
                // If startup is interrupted the task is dropped with no completion call.
                return;
            }
        }
        workerThread.Execute(task);
    }

    public void close()
    {
        if(workerThread!= null) {
            // Quit goes to the back of the queue, so operations queued before it fail with
            // InterruptedException and complete before Looper.quit() runs.
            workerThread.Quit();
            workerThread = null;
        }
        setIsStarted(false);
    }

    private static class InnerWorkerThread implements Runnable, Handler.Callback
    {
        public final int MSG_QUIT = 1;
        public final int MSG_EXECUTE = 2;
        Handler mThreadHandler;
        Thread mThread;
        /**
         * Counted down only after mThreadHandler is assigned, so the constructor cannot return
         * while the handler is still null.
         */
        CountDownLatch threadStartLatch = new CountDownLatch(1);
        boolean isQuitting;

        public InnerWorkerThread(String threadName) throws InterruptedException
        {
            mThread = new Thread(this, "2Player worker thread.");
            // With the standard MIN_PRIORITY of 1 this gives priority 3.
            mThread.setPriority(Thread.MIN_PRIORITY + 2);
            mThread.setDaemon(true);
            mThread.setName(threadName);
            mThread.start();
            threadStartLatch.await();
        }

        @Override
        public void run()
        {
            Looper.prepare();
            mThreadHandler = new Handler(this);
            threadStartLatch.countDown();
            Looper.loop();
        }

        @Override
        public boolean handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_QUIT:
                    OnQuit();
                    // Quitting the looper lets run return and the thread end; messages still
                    // behind this one are discarded unprocessed.
                    Looper.myLooper().quit();
                    return true;
                case MSG_EXECUTE:
                    AsyncOperation op = (AsyncOperation)msg.obj;
                    // Tasks queued before Quit was called are not run; they complete with
                    // InterruptedException.
                    if(getIsQuitting()){
                        op.setException(new InterruptedException());
                    }else {
                        try {
                            op.run();
                        } catch (Exception ex) {
                            op.setException(ex);
                        } catch (Throwable ex) {
                            op.setException(new Exception("Unexpected runtime exception.", ex));
                        }
                    }
                    op.postCompletion();
                    break;
            }
            return false;
        }

        public synchronized boolean getIsQuitting(){ return isQuitting; }
        public synchronized void setIsQuitting(boolean isQuitting){ this.isQuitting = isQuitting; }

        /**
         * Runs on the submitting thread: after Quit the task fails here and postCompletion is
         * called on this thread, otherwise it is queued to the looper thread.
         */
        public void Execute(AsyncOperation task)
        {
            if(getIsQuitting())
            {
                task.setException(new InterruptedException());
                task.postCompletion();
            }else {
                Message msg = mThreadHandler.obtainMessage(MSG_EXECUTE, task);
                mThreadHandler.sendMessage(msg);
            }
        }

        public void Quit()
        {
            // Set before the quit message is sent, so execute messages already ahead of it in the
            // queue are failed rather than run.
            setIsQuitting(true);
            Message msg = mThreadHandler.obtainMessage(MSG_QUIT);
            mThreadHandler.sendMessage(msg);
        }

        private void OnQuit()
        {
        }
    }
}
