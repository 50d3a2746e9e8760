package com.daltevo.twoplayerservice.copyservice;

import android.content.Context;

import com.daltevo.common.Log;

/**
 * Runs DownloadTask.downloadItems on a thread of its own: each scanned item's stream is copied
 * to its target, and the task reports its progress through its status listener. The listener
 * hears of the end of a run that was not cancelled.
 */
class DownloadThread {

	interface Listener {
		void onDownloadItemsComplete();
	}

	private final Context context;
	private final Listener listener;
	private final DownloadTask task;
	private final CancellationManager cancellationManager = new CancellationManager();
	private Thread thread;

	DownloadThread(Context context, Listener listener, DownloadTask task) {
		this.context = context;
		this.listener = listener;
		this.task = task;
	}

	void execute() {
		task.setCancellationManager(cancellationManager);
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					task.downloadItems(context);
				}
				catch (InterruptedException e) {
					Log.debug("Download interrupted.");
				}
				if (!cancellationManager.isCancelled())
					listener.onDownloadItemsComplete();
			}
		});
		thread.setName("DownloadThread");
		thread.start();
	}

	/**
	 * Stops the copy (a paused task keeps its partial file) and waits for the thread to end.
	 */
	void cancel() throws InterruptedException {
		cancellationManager.cancel();
		Thread temp = thread;
		if (temp != null) {
			temp.interrupt();
			temp.join();
		}
	}
}
