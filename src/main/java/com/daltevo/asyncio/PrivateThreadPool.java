/*
 * Runs IAsyncOperation tasks on a growable set of daemon worker threads that all block on one
 * shared queue. execute queues the task, counts it as outstanding and starts a worker when
 * outstanding requests exceed workers and the size cap allows. Each worker takes a task, runs it,
 * stores any exception, decrements the outstanding count and calls postCompletion. removeOperation
 * lets a still-queued task be withdrawn on cancel. shutdown nulls the threads array, which makes
 * later execute calls fail their tasks at once, and ends workers either by interruption or by
 * queuing one task per worker that throws InterruptedException.
 */
package com.daltevo.asyncio;

import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;

/** Private thread pool.
 * Threads are created on demand and do not time out. */
public class PrivateThreadPool
{
    /**
     * Guards changes to threads, allocatedThreads and outstandingRequests; the queue is
     * thread-safe on its own and is also used outside this lock.
     */
    private Object syncLock = new Object();
    private LinkedBlockingQueue<IAsyncOperation> queue = new LinkedBlockingQueue<IAsyncOperation>();
    /**
     * Cap on worker count; zero or less means no cap.
     */
    private int poolSize;
    private Thread[] threads;
    /**
     * Number of live workers, packed at the front of threads; every slot from this index on is
     * null.
     */
    private int allocatedThreads;
    private int priority;
    private String poolName;
    /**
     * Tasks queued or still running; execute compares it with allocatedThreads to decide when
     * another worker is needed.
     */
    private volatile int outstandingRequests;

    /**
     * Created on the thread that constructs the pool, which must therefore have a Looper;
     * operations without their own handler post completions through it.
     */
    Handler handler = new Handler();

    /** Private thread pool.
     * @param poolName Name of the pool.
     * @param poolSize Max size of the pool. -1 to indicate no max.
     * @param priority The desired Thread priority from Thread.MAX_PRIORITY to Thread.MIN_PRIORITY.
     *             On some systems, this may be silently rounded to the valid range. */
    public PrivateThreadPool(String poolName, int poolSize, int priority)
    {
        this.poolSize = poolSize;
        this.poolName = poolName;
        // Uncapped pools start with 20 slots and allocateThread doubles the array when it fills.
        if(poolSize <= 0)
            this.threads = new Thread[20];
        else
            this.threads = new Thread[poolSize];
        this.priority = priority;
    }
    private static class WorkerThread extends Thread
    {
        private PrivateThreadPool threadPool;
        public WorkerThread(PrivateThreadPool threadPool)
        {
            this.threadPool = threadPool;
        }

        @Override
        public void run()
        {
            IAsyncOperation nextRequest;
            try
            {
                for(;;)
                {
                    // Reset each pass so the finally decrements only after a task was actually
                    // taken; an interrupt while waiting in take leaves it null and nothing is
                    // decremented.
                    PrivateThreadPool threadPool = null;
                    nextRequest = null;
                    try
                    {
                        nextRequest = this.threadPool.queue.take();
                        threadPool = this.threadPool;
                        nextRequest.setThread(this);
                        nextRequest.run();
                        nextRequest.setThread(null);
                    }
                    catch(InterruptedException ex)
                    {
                        // Interruption, from shutdown or from a task's run such as the shutdown
                        // sentinel, ends this worker; the finally still decrements the count, but
                        // postCompletion is not called for that task.
                        this.threadPool.removeWorkerThread(this);
                        return;
                    }
                    catch(Exception ex)
                    {
                        try
                        {
                            nextRequest.setThread(null);
                            nextRequest.setException(ex);
                        }
                        catch(Exception ignored)
                        {
                        }
                    }
                    catch(Throwable ex)
                    {
                        try
                        {
                            nextRequest.setThread(null);
                            nextRequest.setException(new Exception("Unhandled runtime exception.", ex));
                        }
                        catch(Exception ignored)
                        {
                        }
                    }
                    finally
                    {
                        if(threadPool != null)
                            threadPool.decrementOutstandingRequests();
                    }
                    try
                    {
                        // Reached for each task not ended by InterruptedException, whether run
                        // succeeded or failed.
                        nextRequest.postCompletion();
                    }
                    catch(Exception ignored)
                    {
                    }
                }
            }
            catch(Throwable ex)
            {
                this.threadPool.removeWorkerThread(this);
                throw ex;
            }
        }

    }

    /**
     * Removes the worker from the packed array by shifting later entries down one slot: with
     * [A,B,C], removing B leaves [A,C,null] and allocatedThreads 2. If tasks are still waiting a
     * replacement worker is started; after shutdown threads is null and nothing changes.
     */
    private void removeWorkerThread(WorkerThread worker)
    {
        synchronized(this.syncLock)
        {
            try
            {
                if(this.threads != null)
                {
                    int i;
                    for(i = 0; i < this.allocatedThreads; i++)
                    {
                        if(this.threads[i] == worker)
                            break;
                    }
                    if(i < this.allocatedThreads)
                    {
                        this.allocatedThreads--;
                        while(i < this.allocatedThreads)
                        {
                            this.threads[i] = this.threads[i+1];
                            i++;
                        }
                        this.threads[this.allocatedThreads] = null;
                        if(!this.queue.isEmpty())
                            allocateThread();
                    }
                }
            }
            catch(Throwable ignored)
            {
            }
        }
    }

    private void allocateThread()
    {
        // Doubles when full, e.g. 20 slots become 40; in a capped pool allocation only happens
        // below poolSize, so growth occurs only for uncapped pools.
        if(this.threads.length <= this.allocatedThreads)
        {
            Thread[] newThreads = new Thread[this.threads.length * 2];
            for(int i = 0; i < this.allocatedThreads; i++)
                newThreads[i] = this.threads[i];
            this.threads = newThreads;
        }
        final int threadNum = this.allocatedThreads++;
        WorkerThread thread = new WorkerThread(this);
        // Name joins pool name, slot index and priority, e.g. ThreadPool3(4).
        thread.setName(this.poolName + threadNum + "(" + priority + ")");
        thread.setPriority(this.priority);
        thread.setDaemon(true);
        thread.start();
        this.threads[threadNum] = thread;
    }

    public void decrementOutstandingRequests()
    {
        synchronized(this.syncLock)
        {
            this.outstandingRequests--;
        }
    }

    /**
     * A task already taken by a worker is not in the queue, so it stays counted until that
     * worker's finally decrements it.
     */
    boolean removeOperation(IAsyncOperation operation)
    {
        boolean removed = this.queue.remove(operation);
        if(removed)
            decrementOutstandingRequests();
        return removed;
    }

    public void execute(IAsyncOperation task)
    {
        try
        {
            // A null threads array marks a shut-down pool, so the task fails immediately instead
            // of being queued.
            if(this.threads == null)
            {
                task.setThreadPool(this);
                task.setException(new Exception("Thread pool terminated"));
                task.postCompletion();
                return;
            }
            synchronized(this.syncLock)
            {
                // Set before the task becomes visible in the queue, so a worker or cancel always
                // sees the pool reference.
                task.setThreadPool(this);
                this.outstandingRequests++;
                this.queue.put(task);
                // Add a worker while requests outnumber workers and the cap is not reached. With
                // poolSize 8, no ninth worker starts. With zero or less there is no cap.
                if( this.outstandingRequests > this.allocatedThreads &&
                        (this.allocatedThreads != this.poolSize || this.poolSize <= 0))
                    allocateThread();
            }
        }
        catch(Exception ex)
        {
            // Here onComplete runs directly on the caller's thread, not through postCompletion.
            task.onComplete(ex);
        }
    }
    /**
     * Shuts down and kills the threads in the pool.
     * @param killThreads If true, the pool will interrupt the threads.
     *                   If false, an operation that ends the thread is
     *                   submitted once for each thread.
     */
    public void shutdown(boolean killThreads)
    {
        Thread[] threads = this.threads;
        if(threads == null)
            return;
        synchronized(this.syncLock)
        {
            // Copies the live workers under the lock, then nulls threads so new execute calls are
            // rejected.
            threads = new Thread[this.allocatedThreads];
            for(int i = 0; i < this.allocatedThreads; i++)
            {
                threads[i] = this.threads[i];
            }
            this.threads = null;
        }
        if(killThreads)
        {
            for(int i = 0; i < this.allocatedThreads; i++)
                threads[i].interrupt();
        }
        else
        {
            // Each sentinel throws InterruptedException from run, so whichever worker takes it
            // removes itself and exits, after tasks queued earlier have run.
            int count = this.allocatedThreads;
            for(int i = 0; i < count; i++)
            {
                this.queue.offer(new AsyncOperation()
                {
                    @Override
                    public void run() throws Exception
                    {
                        //noinspection throwable
                        throw new InterruptedException();
                    }
                    @Override
                    public void onComplete(Exception exception)
                    {
                    }
                });
            }
        }
        // When killing, gives each thread up to 150 ms to end, then interrupts any that are still alive.
        for(int i = 0; killThreads && i < threads.length; i++)
        {
            try
            {
                if(threads[i] == null)
                    continue;
                threads[i].join(150);
                if(threads[i].isAlive())
                    threads[i].interrupt();
            }
            catch(InterruptedException ignored)
            {
            }
        }
    }
}
