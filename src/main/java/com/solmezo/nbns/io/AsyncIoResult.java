/*
 * Holds the outcome of one asynchronous operation, which a result, an error, a cancel or a timeout
 * completes once, and lets threads block on it or register callbacks. Under LOCK, the first call
 * to setResult or setError wins and later calls are ignored, so a cancel or timeout after
 * completion keeps the earlier outcome. Ready handlers run on the completing thread after LOCK is
 * released. MyIterator and the static helpers return a group of results in the order they
 * complete, and subclasses route packets through onPacketReceived.
 */
package com.solmezo.nbns.io;

import com.solmezo.nbns.NoResponseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class AsyncIoResult<T>
{

    /**
     * Guards isReady, hasResult, result and exception, and is the monitor that waiters block on;
     * readyHandlers has a separate lock.
     */
    private final Object LOCK = new Object();
    private boolean isReady;
    private boolean hasResult;
    private T result;
    private IOException exception;
    private boolean isCancelled;
    private boolean timedOut;
    private final  ArrayList<ReadyHandler> readyHandlers = new ArrayList<>();

    public void setResult(T result)
    {
        // Records whether this call made the transition, so handlers fire once and only outside
        // LOCK.
        boolean wasReady = false;
        synchronized (LOCK)
        {
            if (!isReady)
            {
                this.result = result;
                isReady = true;
                hasResult = true;
                LOCK.notifyAll();
                wasReady = true;
            }
        }
        if (wasReady)
        {
            fireReady();
        }

    }

    private void fireReady()
    {
        // Assumes that isReady == true
        ReadyHandler[] handlers = null;
        // Copies the handlers under their lock and calls them unlocked, so a handler can add or
        // remove handlers without a ConcurrentModificationException. A handler added after
        // completion is never called, since this runs only on the transition.
        synchronized (readyHandlers)
        {
            if (readyHandlers.size() == 0) return;
            handlers = new ReadyHandler[readyHandlers.size()];
            readyHandlers.toArray(handlers);
        }
        for (int i = 0; i < handlers.length; ++i)
        {
            ReadyHandler handler = handlers[i];
            handler.onComplete(this);
        }
    }

    public void setError(IOException exception)
    {
        boolean wasReady = false;
        synchronized (LOCK)
        {
            if (!isReady)
            {
                isReady = true;
                this.exception = exception;
                LOCK.notifyAll();
                wasReady = true;
            }
        }
        if (wasReady)
        {
            fireReady();
        }
    }

    public boolean isCancelled()
    {
        return this.isCancelled;
    }
    /**
     * Sets the flag before setError so handlers run by the error already see it; on an already
     * completed result, only the flag changes.
     */
    public void cancel()
    {
        this.isCancelled = true;
        setError(new InterruptedIOException());

    }
    /**
     * Returns once either outcome is set, without throwing the stored error; the loop checks again
     * after every wake-up, including spurious ones.
     */
    public void waitForResult() throws InterruptedException
    {
        while (true)
        {
            synchronized (LOCK)
            {
                if (this.exception != null)
                {
                    return;
                }
                if (hasResult)
                {
                    return;
                }
                LOCK.wait();
            }
        }
    }

    /**
     * Blocks like waitForResult, then throws the stored IOException (InterruptedIOException after
     * cancel, NoResponseException after timeout) or returns the value, which can be null.
     */
    public T getResult() throws IOException, InterruptedException
    {
        while (true)
        {
            synchronized (LOCK)
            {
                if (this.exception != null)
                {
                    throw this.exception;
                }
                if (hasResult)
                {
                    return this.result;
                }
                LOCK.wait();
            }
        }
    }

    /**
     * Test whether this result is in an error state.
     * @return  true if this result is in an error state.
     */
    public boolean hasException()
    {
        synchronized (LOCK)
        {
            return this.exception != null;
        }
    }

    public interface ReadyHandler
    {
        void onComplete(AsyncIoResult result);
    }

    public void addReadyHandler(ReadyHandler handler)
    {
        synchronized (readyHandlers)
        {
            readyHandlers.add(handler);
        }

    }

    public void removeReadyHandler(ReadyHandler handler)
    {
        synchronized (readyHandlers)
        {
            readyHandlers.remove(handler);
        }
    }
    public boolean hasTimedOut()
    {
        return this.timedOut;
    }
    /**
     * Sets the flag before setError so handlers see hasTimedOut as true.
     */
    public void onTimeout()
    {
        this.timedOut = true;
        setError(new NoResponseException());
    }
    public boolean isReady()
    {
        synchronized (LOCK)
        {
            return this.isReady;
        }
    }
    public abstract boolean onPacketReceived(InetAddress address, NetbiosPacket packet) throws InterruptedException;


    /**
     * Returns each result once, as it becomes ready; isDone and doneCount record which results are
     * already out. With three results where results[1] completes first, the first next returns
     * results[1] and doneCount becomes 1.
     */
    public static class MyIterator<U extends AsyncIoResult> implements Iterator<U>
    {
        private final Object LOCK = new Object();
        private final U[] results;
        private boolean[] isDone;
        private int doneCount;
        /**
         * Only wakes a waiting next. It must take LOCK, so a completion that lands while next is
         * scanning blocks until next is in wait, and the wake-up is not lost.
         */
        private ReadyHandler myReadyHander = new ReadyHandler() {
            @Override
            public void onComplete(AsyncIoResult result)
            {
                synchronized (LOCK)
                {
                    LOCK.notifyAll();
                }
            }
        };
        public MyIterator(U[] results)
        {
            this.results = results;
            this.isDone = new boolean[results.length];
            for (int i = 0; i < results.length; ++i)
            {
                results[i].addReadyHandler(this.myReadyHander);
            }
        }

        /**
         * False only after next has returned every result; an empty array gives false at once.
         */
        @Override
        public boolean hasNext()
        {
            return doneCount != results.length;
        }

        /**
         * Returns the lowest-indexed ready result not yet returned, and waits on LOCK when none is
         * ready. On interrupt it restores the thread's interrupt flag and returns null without
         * marking anything done.
         */
        @Override
        public U next()
        {
            synchronized (LOCK)
            {
                while (true) {
                    for (int i = 0; i < results.length; ++i) {
                        if (!isDone[i] && results[i].isReady()) {
                            ++doneCount;
                            isDone[i] = true;
                            return results[i];
                        }
                    }
                    try
                    {
                        LOCK.wait();
                    } catch (InterruptedException ignored)
                    {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
        }
        /**
         * Cancels only results that next has not returned; one that already completed keeps its
         * outcome, because setError ignores later calls.
         */
        public void cancel()
        {
            synchronized (LOCK)
            {
                for (int i = 0; i< results.length; ++i)
                {
                    if (!isDone[i])
                    {
                        results[i].cancel();
                    }
                }
            }
        }
    }
    private static class MyIterable<U extends AsyncIoResult> implements Iterable<U>
    {
        private final U[] items;
        public MyIterable(U[] items)
        {
            this.items = items;
        }
        @Override
        public Iterator<U> iterator() {
            return new MyIterator<U>(items);
        }
    }
    /**
     * Every call to iterator builds a new MyIterator, so each pass registers its own handler on
     * every item.
     */
    public static <U extends AsyncIoResult> Iterable<U> iterateAsReady(U[] items)
    {
        return new MyIterable<U>(items);
    }

    /**
     * Returns null for an empty array; otherwise blocks for the first ready item, then cancels
     * every item not yet returned.
     */
    public static <U extends AsyncIoResult> U waitForFirst(U[] items)
    {
        MyIterator<U> iterator = new MyIterator<U>(items);
        if (!iterator.hasNext())
        {
            return null;
        }
        U result = iterator.next();
        iterator.cancel();
        return result;
    }

}
