package com.daltevo.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A background I/O task. doInBackground runs on a worker thread; afterwards onPostExecute (or
 * onPostExecuteException when doInBackground threw, or onCancelled when the task was cancelled)
 * runs on the main thread. execute() runs tasks in parallel; executeSerially(queueName) runs the
 * tasks given the same queue name one after another, in the order they were started.
 */
public abstract class AsyncIoTask
{
	private static final AtomicInteger threadCount = new AtomicInteger();
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "AsyncIoTask #" + threadCount.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});
	private static final HashMap<String, ArrayDeque<AsyncIoTask>> serialQueues = new HashMap<String, ArrayDeque<AsyncIoTask>>();
	private static Handler mainHandler;

	private volatile boolean cancelled;
	private boolean started;
	private Thread thread;
	private String queueName;

	public AsyncIoTask()
	{
	}

	protected abstract void doInBackground() throws Exception;

	protected abstract void onPostExecute();

	protected abstract void onPostExecuteException(Exception e);

	/**
	 * Runs on the calling thread before the task is queued.
	 */
	protected void onPreExecute()
	{
	}

	/**
	 * Runs on the main thread instead of onPostExecute when the task was cancelled.
	 */
	protected void onCancelled()
	{
	}

	public void execute()
	{
		start();
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				runInBackground();
			}
		});
	}

	/**
	 * Runs the task after every task previously started with the same queue name has finished
	 * its background work.
	 */
	public void executeSerially(String queueName)
	{
		start();
		this.queueName = queueName;
		synchronized (serialQueues)
		{
			ArrayDeque<AsyncIoTask> queue = serialQueues.get(queueName);
			if (queue != null)
			{
				queue.add(this);
				return;
			}
			serialQueues.put(queueName, new ArrayDeque<AsyncIoTask>());
		}
		runSerially(this);
	}

	private static void runSerially(final AsyncIoTask task)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					task.runInBackground();
				}
				finally
				{
					AsyncIoTask next;
					synchronized (serialQueues)
					{
						ArrayDeque<AsyncIoTask> queue = serialQueues.get(task.queueName);
						next = queue.poll();
						if (next == null)
							serialQueues.remove(task.queueName);
					}
					if (next != null)
						runSerially(next);
				}
			}
		});
	}

	private void start()
	{
		synchronized (this)
		{
			if (started)
				throw new IllegalStateException("The task has already been executed.");
			started = true;
		}
		onPreExecute();
	}

	private void runInBackground()
	{
		Exception exception = null;
		if (!cancelled)
		{
			synchronized (this)
			{
				thread = Thread.currentThread();
			}
			try
			{
				doInBackground();
			}
			catch (Exception e)
			{
				exception = e;
			}
			finally
			{
				synchronized (this)
				{
					thread = null;
				}
				// A cancel(true) that interrupted the work must not leak into the next task on
				// this thread.
				Thread.interrupted();
			}
		}
		final Exception result = exception;
		getMainHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (cancelled)
					onCancelled();
				else if (result != null)
					onPostExecuteException(result);
				else
					onPostExecute();
			}
		});
	}

	private static synchronized Handler getMainHandler()
	{
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	/**
	 * Marks the task cancelled: onCancelled runs instead of onPostExecute. With
	 * mayInterruptIfRunning the worker thread running doInBackground is interrupted.
	 */
	public boolean cancel(boolean mayInterruptIfRunning)
	{
		cancelled = true;
		if (mayInterruptIfRunning)
		{
			synchronized (this)
			{
				if (thread != null)
					thread.interrupt();
			}
		}
		return true;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}
}
