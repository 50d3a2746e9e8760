package com.daltevo.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets a background task start activities for a result and run code on the UI thread, without
 * holding on to an activity that may be paused or re-created meanwhile. One manager is kept per
 * id (made by makeInstance, fetched again by a re-created activity with getInstance); the
 * activity hands it its current self in start (onResume), drops it in pause (onPause) and
 * forwards its onActivityResult calls to onIntentResult. Foreground work waits until an
 * activity is started.
 */
public class BackgroundIntentManager
{
	private static final HashMap<Integer, BackgroundIntentManager> instances = new HashMap<Integer, BackgroundIntentManager>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Object lock = new Object();
	private final Context applicationContext;
	private final ArrayList<ForegroundAction> waitingActions = new ArrayList<ForegroundAction>();
	private final HashMap<Integer, PendingResult> pendingResults = new HashMap<Integer, PendingResult>();
	private Activity activity;
	private int nextRequestCode;

	private BackgroundIntentManager(Activity activity, int firstRequestCode)
	{
		this.applicationContext = activity.getApplicationContext();
		this.nextRequestCode = firstRequestCode;
	}

	public static BackgroundIntentManager makeInstance(int id, Activity activity, int firstRequestCode)
	{
		synchronized (instances)
		{
			BackgroundIntentManager manager = new BackgroundIntentManager(activity, firstRequestCode);
			instances.put(id, manager);
			return manager;
		}
	}

	public static BackgroundIntentManager getInstance(int id)
	{
		synchronized (instances)
		{
			return instances.get(id);
		}
	}

	public static void removeInstance(int id)
	{
		synchronized (instances)
		{
			instances.remove(id);
		}
	}

	/**
	 * Called from the activity's onResume: foreground work that was waiting runs now.
	 */
	public void start(Activity activity)
	{
		ArrayList<ForegroundAction> actions;
		synchronized (lock)
		{
			this.activity = activity;
			actions = new ArrayList<ForegroundAction>(waitingActions);
			waitingActions.clear();
		}
		for (ForegroundAction action : actions)
			action.run(activity);
	}

	/**
	 * Called from the activity's onPause: foreground work waits until the next start.
	 */
	public void pause()
	{
		synchronized (lock)
		{
			activity = null;
		}
	}

	/**
	 * Called from the activity's onActivityResult. Request codes the manager did not hand out are
	 * ignored.
	 */
	public void onIntentResult(int requestCode, int resultCode, Intent data)
	{
		PendingResult pending;
		synchronized (lock)
		{
			pending = pendingResults.remove(requestCode);
		}
		if (pending != null)
			pending.complete(new IntentResult(resultCode, data));
	}

	/**
	 * Runs the task's onExecuteInBackground on a background thread.
	 */
	public void startTask(Activity activity, final IntentTask task)
	{
		task.manager = this;
		task.context = applicationContext;
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				task.onExecuteInBackground();
			}
		}, "BackgroundIntentTask");
		thread.start();
	}

	private interface ForegroundAction
	{
		void run(Activity activity);
	}

	/**
	 * Runs the action on the UI thread with the started activity, now or at the next start.
	 */
	private void runInForeground(final ForegroundAction action)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Activity current;
				synchronized (lock)
				{
					current = activity;
					if (current == null)
					{
						waitingActions.add(action);
						return;
					}
				}
				action.run(current);
			}
		});
	}

	private static class PendingResult
	{
		private IntentResult result;

		synchronized void complete(IntentResult result)
		{
			this.result = result;
			notifyAll();
		}

		synchronized IntentResult await() throws InterruptedException
		{
			while (result == null)
				wait();
			return result;
		}
	}

	IntentResult executeActivityForResult(final Intent intent) throws InterruptedException
	{
		final PendingResult pending = new PendingResult();
		final int requestCode;
		synchronized (lock)
		{
			requestCode = nextRequestCode++;
			pendingResults.put(requestCode, pending);
		}
		runInForeground(new ForegroundAction()
		{
			@Override
			public void run(Activity activity)
			{
				try
				{
					activity.startActivityForResult(intent, requestCode);
				}
				catch (RuntimeException e)
				{
					// No activity handles the intent: report it as cancelled.
					onIntentResult(requestCode, Activity.RESULT_CANCELED, null);
				}
			}
		});
		try
		{
			return pending.await();
		}
		finally
		{
			synchronized (lock)
			{
				pendingResults.remove(requestCode);
			}
		}
	}

	<T> T executeInForeground(final ForegroundRunnable<T> runnable) throws InterruptedException
	{
		final Object done = new Object();
		final Object[] result = new Object[1];
		final RuntimeException[] failure = new RuntimeException[1];
		final boolean[] finished = new boolean[1];
		runInForeground(new ForegroundAction()
		{
			@Override
			public void run(Activity activity)
			{
				try
				{
					result[0] = runnable.run(activity);
				}
				catch (RuntimeException e)
				{
					failure[0] = e;
				}
				synchronized (done)
				{
					finished[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done)
		{
			while (!finished[0])
				done.wait();
		}
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T value = (T)result[0];
		return value;
	}

	/**
	 * Code run on the UI thread with the current activity, for IntentTask.executeInForeground.
	 */
	public interface ForegroundRunnable<T>
	{
		T run(Activity activity);
	}

	/**
	 * The result code and data an activity started by executeActivityForResult returned.
	 */
	public static class IntentResult
	{
		private final int requestResult;
		private final Intent intent;

		public IntentResult(int requestResult, Intent intent)
		{
			this.requestResult = requestResult;
			this.intent = intent;
		}

		public int getRequestResult()
		{
			return requestResult;
		}

		public Intent getIntent()
		{
			return intent;
		}
	}

	/**
	 * Work started with startTask. onExecuteInBackground runs on a background thread and may block
	 * on executeActivityForResult and executeInForeground.
	 */
	public static abstract class IntentTask
	{
		private BackgroundIntentManager manager;
		private Context context;

		protected abstract void onExecuteInBackground();

		protected Context getContext()
		{
			return context;
		}

		/**
		 * Starts the intent for a result from the current activity and waits for the result.
		 */
		protected IntentResult executeActivityForResult(Intent intent) throws InterruptedException
		{
			return manager.executeActivityForResult(intent);
		}

		/**
		 * Runs the runnable on the UI thread with the current activity and waits for its result.
		 */
		protected <T> T executeInForeground(ForegroundRunnable<T> runnable) throws InterruptedException
		{
			return manager.executeInForeground(runnable);
		}
	}
}
