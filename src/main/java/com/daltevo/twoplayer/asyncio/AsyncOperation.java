/*
 * Unit of work: run executes on the worker thread, then onComplete receives any exception it
 * threw.
 */
package com.daltevo.twoplayer.asyncio;

public abstract class AsyncOperation
{
    public abstract void run() throws Exception;
    public Exception Exception;
    public abstract void onComplete(Exception ex);
}
