package com.daltevo.asyncio;

/**
 * The pool calls setThreadPool before queueing. setThread is set while run() executes and cleared
 * afterwards.
 */
public interface IAsyncOperation
{
    /**
     * Executes in a background thread
     */
    void run() throws Exception;
    /**
     * Executes in the UI thread
     * @param exception Any exception thrown in the run method.
     */
    void onComplete(Exception exception);

    void setThreadPool(PrivateThreadPool threadPool);
    void setThread(Thread t);
    void setException(Exception exception);
    void postCompletion();
}
