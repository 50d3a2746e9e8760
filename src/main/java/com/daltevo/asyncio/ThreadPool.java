package com.daltevo.asyncio;

import java.util.HashMap;

/** Pool of threads to execute async operations. The pool is shared by all instances of the applications.
 * Call {@link #shutdown()} to clean up the pool then call {@link #reset()} to reinitialize it. */
public class ThreadPool
{
    /**
     * One pool per thread priority. All access synchronizes on this map.
     */
    private static HashMap<Integer, PrivateThreadPool> pools = new HashMap<Integer, PrivateThreadPool>();
    /**
     * Maximum number of workers in each pool.
     */
    private static final int POOL_SIZE = 8;

    /** Executes an asynchronous operation on the threadpool with the default priority. */
    public static void execute(AsyncOperation task)
    {
        // Priority 4 is the default used here and by preallocateDefaultPool.
        execute(4, task);
    }

    /** Preallocates threads. */
    public static void preallocateDefaultPool()
    {
        getPool(4);
    }

    /** Preallocates threads. */
    public static void preallocatePool(int priority)
    {
        // Creates only the pool, whose Handler binds to this thread. Worker threads start on the
        // first execute().
        getPool(priority);
    }

    private static PrivateThreadPool getPool(int priority)
    {
        synchronized(pools)
        {
            PrivateThreadPool pool = pools.get(priority);
            if(pool == null)
            {
                pool = new PrivateThreadPool("ThreadPool", POOL_SIZE, priority);
                pools.put(priority, pool);
            }
            return pool;
        }
    }

    /** Executes an asynchronous operation on the threadpool with the requested priority.
     * @param priority The requested thread priority.
     *                 Must be a value from Thread.MAX_PRIORITY to Thread.MIN_PRIORITY
     * @param task The task to execute.
     */
    public static void execute(int priority, AsyncOperation task)
    {
        getPool(priority).execute(task);
    }

    /**
     * Shuts down and kills the threads in the pool.
     */
    public static void shutdown()
    {
        HashMap<Integer, PrivateThreadPool> p = pools;
        if(p == null)
            return;
        // pools stays null until reset() assigns a new map.
        pools = null;
        for(PrivateThreadPool t : p.values())
            t.shutdown(false);
    }

    /** Resets the threadpool so it can be reused */
    public static void reset()
    {
        // Any existing pools are shut down before the map is replaced, so later calls create new
        // pools.
        shutdown();
        pools = new HashMap<Integer, PrivateThreadPool>();
    }
}
