package com.daltevo.twoplayerservice.copyservice;

import android.content.Context;

/**
 * Runs DownloadTask.scan on a thread of its own: the task's source folder is walked into the
 * list of items to copy. The listener hears of the end of a scan that was not cancelled.
 */
class ScannerThread {

	interface Listener {
		void onScannerThreadComplete();
	}

	private final Context context;
	private final Listener listener;
	private final DownloadTask task;
	private final CancellationManager cancellationManager = new CancellationManager();
	private Thread thread;

	ScannerThread(Context context, Listener listener, DownloadTask task) {
		this.context = context;
		this.listener = listener;
		this.task = task;
	}

	void execute() {
		task.setCancellationManager(cancellationManager);
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				task.scan(context);
				if (!cancellationManager.isCancelled())
					listener.onScannerThreadComplete();
			}
		});
		thread.setName("ScannerThread");
		thread.start();
	}

	/**
	 * Stops the scan and waits for its thread to end.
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
