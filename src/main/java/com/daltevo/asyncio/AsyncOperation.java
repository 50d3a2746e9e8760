/*
 * Base for operations whose run method executes on a pool worker thread and whose onComplete is
 * delivered through an Android Handler. The pool calls setThreadPool when the task is queued, sets
 * the thread around run, stores any failure with setException, then calls postCompletion, which
 * posts onComplete with that exception. cancel sets a volatile flag that is checked both before
 * posting and inside the posted runnable, so a late cancel still suppresses onComplete.
 */
package com.daltevo.asyncio;

import android.os.Handler;

public abstract class AsyncOperation implements IAsyncOperation
{
    private Exception exception;
    /**
     * Target of the completion post: set by the constructor or, if still null, copied from the
     * pool; cancel clears it.
     */
    private volatile Handler handler;
    @SuppressWarnings("FieldCanBeLocal")
    private volatile Thread thread;
    private volatile boolean canceled;
    PrivateThreadPool threadPool;

    /**
     * Executes in a background thread
     */
    @Override
    public abstract void run() throws Exception;
    /**
     * Executes in the UI thread
     * @param exception Any exception thrown in the run method.
     */
    @Override
    public abstract void onComplete(@SuppressWarnings("unused")Exception exception);

    public AsyncOperation()
    {
    }

    public AsyncOperation(Handler handler)
    {
        this.handler = handler;
    }

    @Override
    public void setThreadPool(PrivateThreadPool threadPool)
    {
        this.threadPool = threadPool;
        // A handler given to the constructor takes precedence over the pool's handler.
        if(this.handler == null)
            this.handler = threadPool.handler;
    }

    @Override
    public void setThread(Thread t)
    {
        this.thread = t;
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        this.canceled = true;
        this.handler = null;
        boolean canceled;
        PrivateThreadPool threadPool = this.threadPool;
        if(threadPool != null)
        {
            this.threadPool = null;
            // Succeeds only while the task is still queued; once a worker has taken it, removal
            // fails and only the interrupt path below remains.
            canceled = threadPool.removeOperation(this);
        }
        else
            canceled = false;
        if(!canceled && mayInterruptIfRunning)
        {
            Thread t = this.thread;
            if(t != null)
            {
                t.interrupt();
                // Reports success only when a running thread was interrupted; run must respond to
                // the interrupt for the work to actually stop.
                canceled = true;
            }
        }
        return canceled;
    }

    public boolean wasCanceled()
    {
        return this.canceled;
    }

    @Override
    public void setException(Exception exception)
    {
        this.exception = exception;
    }

    /** Post on completion to the UI thread. */
    @Override
    public void postCompletion()
    {
        try
        {
            // Dropping these references means a later cancel neither searches the queue nor
            // interrupts a worker that has moved on to other work.
            this.threadPool = null;
            this.thread = null;

            final Handler h = this.handler;
            if(this.canceled)
                return;
            if(h != null)
            {
                h.post(new Runnable()
                {
                    public void run()
                    {
                        // Rechecked on the handler's thread, because cancel may run after the post
                        // but before the runnable executes.
                        if(canceled)
                            return;
                        onComplete(exception);
                    }
                });
            }
        }
        catch(Throwable ignored)
        {
        }
    }
}
