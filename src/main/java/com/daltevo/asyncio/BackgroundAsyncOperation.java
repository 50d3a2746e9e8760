/*
 * Pool operation with no completion callback: setException, postCompletion and onComplete do
 * nothing, so only run and cancellation matter.
 */
package com.daltevo.asyncio;

public abstract class BackgroundAsyncOperation implements IAsyncOperation
{
    /**
     * Exposed through isCancelled so a long run can poll it and stop early.
     */
    private volatile boolean canceled;
    private volatile PrivateThreadPool threadPool;
    @SuppressWarnings("FieldCanBeLocal")
    volatile Thread thread;

    /**
     * Executes in a background thread
     */
    @Override
    public abstract void run() throws Exception;

    public BackgroundAsyncOperation()
    {
    }

    @Override
    public void setThreadPool(PrivateThreadPool threadPool)
    {
        this.threadPool = threadPool;
    }

    @Override
    public void setThread(Thread t)
    {
        this.thread = t;
    }

    public boolean isCancelled()
    {
        return this.canceled;
    }

    public boolean cancel(boolean mayInterruptIfRunning)
    {
        this.canceled = true;
        boolean canceled;
        PrivateThreadPool threadPool = this.threadPool;
        if(threadPool != null)
        {
            this.threadPool = null;
            canceled = threadPool.removeOperation(this);
        }
        else
            canceled = false;
        // Unlike AsyncOperation, this branch reports true whenever interruption was requested,
        // even when no thread is recorded, for example after run has finished and the worker
        // cleared it.
        if(!canceled && mayInterruptIfRunning)
        {
            Thread t = this.thread;
            if(t != null)
                t.interrupt();
            canceled = true;
        }
        return canceled;
    }

    @Override
    public void setException(Exception exception) {}

    /** noop */
    @Override
    public void postCompletion() {}

    @Override
    public void onComplete(Exception exception){}
}
