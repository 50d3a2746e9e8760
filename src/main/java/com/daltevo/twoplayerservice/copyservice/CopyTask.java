/*
 * Runs one background worker that turns queued commands into download work and reports each change
 * to remote observers. Callers put DownloadRequest, PauseRequest, CancelRequest, HelloRequest or
 * internal ExecCommand objects on a queue under syncLock; the worker drains them, starts a
 * ScannerThread and a DownloadThread when none is recorded, and moves finished tasks to the
 * completed lists. The task lists, their parallel status lists, the queue and the active and
 * scanner fields are guarded by syncLock, which is also the monitor the worker waits on for new
 * commands and network changes. Saved tasks are read from a private file before the loop and
 * written back after it ends, and the listener's onCopyThreadComplete is then posted to the
 * handler unless cancel() was called.
 */
package com.daltevo.twoplayerservice.copyservice;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// a CopyTask will continue to work until there are no more download commands
// for more than 15 seconds.
class CopyTask implements ScannerThread.Listener {

	/**
	 * Callbacks into the owner; this class takes its Context from it once in the constructor,
	 * moves its wifi lock count in setActiveTaskWifiLocks, and signals the end of the worker
	 * through onCopyThreadComplete on the handler.
	 */
	static interface CopyTaskListener {
		Context getApplicationContext();
		void incrementCpuLock();
		void decrementCpuLock();
		void incrementWifiLock();
		void decrementWifiLock();
		void onCopyThreadComplete();
	}
	
	/**
	 * Registered callbacks with their ids; removals and snapshots lock this list itself, and
	 * holders whose remote call throws are dropped by identity.
	 */
	private final ArrayList<ObserverHolder> observers = new ArrayList<CopyTask.ObserverHolder>();
	/**
	 * Kept index-aligned with downloadTasks: entries are appended together and removeTask removes
	 * the same index from both, so any change to one list must be mirrored in the other.
	 */
	private ArrayList<DownloadTaskStatus> activeStatuses = new ArrayList<DownloadTaskStatus>();
	/**
	 * Statuses for completedTasks; unlike the active pair these are looked up by id, not by index.
	 */
	private ArrayList<DownloadTaskStatus> completedTaskStatuses = new ArrayList<DownloadTaskStatus>();
	
	/**
	 * Set by the first startThread call; addObserver uses it to decide whether a new observer
	 * needs an immediate snapshot.
	 */
	private Thread thread;
	private Context context;
	
	private Handler handler;
	/**
	 * Static, so observer ids are unique across every CopyTask in the process; the first id handed
	 * out is 1.
	 */
	private static long nextObserverId = 1;
	
	/**
	 * Static record of whether one increment is currently held on the listener's wifi lock, so
	 * setActiveTaskWifiLocks only moves the count on a change.
	 */
	private static boolean wifiLock = false;
	
	/**
	 * Once the worker has been started, a new observer first receives onAttach with copies of the
	 * active and completed statuses and is only registered if that call succeeds; on
	 * RemoteException it stays unregistered but its id is still returned. Before the worker starts
	 * the observer is added without a snapshot, and the one from loadTasks reaches it later.
	 */
	long addObserver(ICopyServiceObserver observer) {
		synchronized (syncLock) {
			long id = nextObserverId++;
			if (thread != null) {
				DownloadTaskStatus[] array = new DownloadTaskStatus[this.activeStatuses.size()];
				array = this.activeStatuses.toArray(array);
				DownloadTaskStatus[] completed = new DownloadTaskStatus[this.completedTaskStatuses.size()];
				completed = this.completedTaskStatuses.toArray(completed);
				try {
					observer.onAttach(array, completed);
					ObserverHolder holder = new ObserverHolder(id, observer);
					this.observers.add(holder);
				}
				catch (RemoteException e) {
					removeObserver(id);
				}
			}
			else {
				ObserverHolder holder = new ObserverHolder(id, observer);
				this.observers.add(holder);
			}
			return id;			
		}
	}
			
	/**
	 * Linear search by id that removes the first match; an unknown id leaves the list unchanged.
	 */
	void removeObserver(long id) {
		synchronized (this.observers) {
			for (int i = 0; i < this.observers.size(); i++) {
				ObserverHolder holder = this.observers.get(i);
				if (holder.id == id) {
					this.observers.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Pairs the id returned by addObserver with its callback so removeObserver can find it.
	 */
	private static class ObserverHolder {
		long id;
		ICopyServiceObserver observer;
		
		ObserverHolder(long id, ICopyServiceObserver observer) {
			this.id = id;
			this.observer = observer;
		}
	}
	
	/**
	 * Copies the list so callbacks run without the list lock and a removal during a broadcast does
	 * not shift the loop.
	 */
	private ObserverHolder[] getObservers() {
		synchronized (this.observers) {
			ObserverHolder[] ret = new ObserverHolder[this.observers.size()];
			for (int i = 0; i < ret.length; i++)
				ret[i] = this.observers.get(i);
			return ret;
		}
	}
	
	/**
	 * Guarded by its own monitor; written by setNetworkStatus and setConnectedDevices and pushed
	 * into every task on each pass of the worker loop.
	 */
	private final CopyService.NetworkStatus networkStatus = new CopyService.NetworkStatus();
	/**
	 * FIFO of commands guarded by syncLock; held as Object because processCommands dispatches on
	 * the runtime type.
	 */
	private ArrayList<Object> commandQueue = new ArrayList<Object>();

	public Context getContext() {
		return context;
	}
	
	/**
	 * Callable from any thread; notifyAll wakes the worker out of its idle wait or its network
	 * wait so the command is handled promptly.
	 */
	void addCommand(Command command) {
		synchronized (this.syncLock) {
			this.commandQueue.add(command);
			this.syncLock.notifyAll();
		}
	}
	
	/**
	 * Lets other threads hand code to the worker, so fields such as scannerThread and
	 * downloadThread are changed on the worker rather than on callback threads.
	 */
	private abstract class ExecCommand implements Command {
		
		protected abstract void executeOnCopytaskThread();
	}

	/**
	 * Pops one command at a time under syncLock and runs it outside the lock, so addCommand from
	 * other threads is not blocked while a handler waits on thread cancellation. The notify flag
	 * is passed on; the download and pause handlers skip their observer callbacks when it is
	 * false, as during loadTasks where one full snapshot follows.
	 */
	private boolean processCommands(boolean notify) throws InterruptedException {
		boolean ret = false;
		while (true) {
			Object obj = null;
			synchronized (this.syncLock) {
				if (this.commandQueue.size() != 0) 
					obj = this.commandQueue.remove(0);
			}
			if (obj == null)
				break;
			// Set for every dequeued object, including a HelloRequest that does nothing else, so
			// any command counts as activity and restarts the worker's idle timeout.
			ret = true;
			if (obj instanceof DownloadRequest) {
				// Logging here keeps one bad request, such as one that finds no free id, from
				// ending the worker loop.
				try {
					processDownloadRequest((DownloadRequest)obj, notify);
				}
				catch (Exception e) {
					Log.error("Invalid CopyTask command.", e);
				}
			}
			else if (obj instanceof PauseRequest) {
				PauseRequest request = (PauseRequest)obj;
				processPauseRequest(request, notify);
			}
			else if (obj instanceof CancelRequest) {
				CancelRequest request = (CancelRequest)obj;
				processCancelCommand(request, notify);
			}
			else if (obj instanceof HelloRequest) {}
			else if (obj instanceof ExecCommand) {
				((ExecCommand)obj).executeOnCopytaskThread();
			}
			else {
				// Unknown command types leave processCommands and reach the generic catch in
				// runThread, which ends the worker.
				throw new IllegalArgumentException("Invalid CopyTask command.");
			}					
		}
		return ret;
	}

	/**
	 * A task id of -1 removes every task, active and completed.
	 */
	private void processCancelCommand(CancelRequest request, boolean notify) throws InterruptedException {
		
		if (request.getTaskId() == -1)
			removeAllTasks();
		else
			removeTask(request.getTaskId(), notify);
	}

	/**
	 * Clears all four lists and sends observers an empty onAttach snapshot in place of per-task
	 * removal events, then cancels both threads after syncLock is released.
	 */
	private void removeAllTasks() throws InterruptedException {

		// stops the currently active scanner or download thread.

		synchronized (this.syncLock) {
			this.activeStatuses.clear();
			this.completedTaskStatuses.clear();
			this.downloadTasks.clear();
			this.completedTasks.clear();
			
			fireOnAttach();
			
			syncLock.notifyAll();
		}
		
		cancelScannerThread();
		cancelDownloadThread();
	}

	/**
	 * Looks in the active lists first, relying on the index alignment of downloadTasks and
	 * activeStatuses, and only then in the completed lists; an unknown id does nothing. Both
	 * thread cancellations are tried even if the first is interrupted, and the interrupt is held
	 * back until observers have received onTaskRemoved.
	 */
	private void removeTask(long taskId, boolean notify) throws InterruptedException {

		// stops the currently active scanner or download thread.

		DownloadTask task = null;
		synchronized (this.syncLock) {
			for (int i = 0; i < downloadTasks.size(); i++) {
				if (downloadTasks.get(i).getId() == taskId) {
					task = downloadTasks.get(i);
					activeStatuses.remove(i);
					downloadTasks.remove(i);
					break;
				}
			}
			if (task == null) {
				for (int i = 0; i < completedTasks.size(); i++) {
					if (completedTasks.get(i).getId() == taskId) {
						task = completedTasks.get(i);
						completedTasks.remove(i);
					}
				}
				
				for (int i = 0; i < completedTaskStatuses.size(); i++) {
					if (completedTaskStatuses.get(i).getId() == taskId) {
						completedTaskStatuses.remove(i);
						break;
					}
				}
			}
		}
		// The cancellations run outside syncLock so a blocking cancel does not hold up other
		// threads waiting on the lock.
		if (task != null) {
			task.onTaskCancelled(context);
			InterruptedException exception = null;
			if (task == getScannerTask()) {
				try {
					cancelScannerThread();
				}
				catch (InterruptedException e) {
					exception = e;
				}
			}
			if (getActiveTask() == task) {
				try {
					cancelDownloadThread();
				}
				catch (InterruptedException e) {
					exception = e;
				}
			}
			fireTaskRemoved(task);
			if (exception != null)
				throw exception;
		}
	}

	private DownloadTask getScannerTask() {
		synchronized (this.syncLock) {
			return this.scannerTask;
		}
	}

	/**
	 * With id -1 the value is applied to every active task, otherwise to the one active task with
	 * that id. Only tasks whose flag actually changes are reported, and pausing the running task
	 * cancels its download thread and clears the active task, so the next loop pass can pick
	 * another ready task. Resuming needs no thread work here; the final notifyAll lets the loop
	 * see the change.
	 */
	private void processPauseRequest(PauseRequest request, boolean notify) throws InterruptedException {

		// stops the currently active download thread if its task gets paused.

		if (request.getTaskId() == -1) {
			for (int i = 0; i < downloadTasks.size(); i++) {
				DownloadTask task = downloadTasks.get(i);
				if (task.isPaused() != request.getValue()) {
					task.setPaused(request.getValue());
					if (notify)
						firePauseChanged(task.getId(), task.isPaused());
					if (task.isPaused()) {
						if (task == getActiveTask()) {
							cancelDownloadThread();
						}
					}
				}
			}
		}
		else {
			DownloadTask task = getDownloadTask(request.getTaskId());
			if (task != null) {
				if (task.isPaused() != request.getValue()) {
					task.setPaused(request.getValue());
					if (notify)
						firePauseChanged(task.getId(), task.isPaused());
					if (task.isPaused()) {
						if (task == getActiveTask()) {
							cancelDownloadThread();
						}
					}
				}
			}
		}
		
		synchronized (this.syncLock) {
			syncLock.notifyAll();
		}
	}
	
	/**
	 * Searches only active tasks, so pausing a completed or unknown id is ignored.
	 */
	private DownloadTask getDownloadTask(long taskId) {
		synchronized (this.syncLock) {
			for (int i = 0; i < downloadTasks.size(); i++) {
				if (downloadTasks.get(i).getId() == taskId)
					return downloadTasks.get(i);
			}
			return null;
		}
	}

	/**
	 * Picks a free id from the range 18000 to 19999 by probing upward from nextTaskId and
	 * wrapping: if 19999 is taken the probe moves to 20000, wraps to 18000 and continues.
	 * Returning to the starting id means all 2000 ids are in use and the request fails. The task
	 * and its status are appended to the end of both active lists, keeping them aligned, and
	 * observers get onTaskAdded while syncLock is still held.
	 */
	private void processDownloadRequest(DownloadRequest request, boolean notify) throws Exception {
	
		synchronized (this.syncLock) {
			long id = -1;
			long first = CopyTask.nextTaskId;
			while (true) {
				id = nextTaskId;
				if (getTaskById(id) == null)
					break;
				nextTaskId++;
				if (nextTaskId >= 20000) {
					nextTaskId = 18000;
				}
				if (nextTaskId == first)
					throw new Exception("Too many download tasks.");
			}

			// Advances past the chosen id so the next request starts probing at the following one,
			// with the same wrap at 20000.
			nextTaskId++;
			if (nextTaskId >= 20000) {
				nextTaskId = 18000;
			}
			DownloadTask task = new DownloadTask(context, request, id);
			task.setTimeStamp(System.currentTimeMillis());
			task.setStatusListener(statusListener);
			DownloadTaskStatus status = new DownloadTaskStatus(task);
			downloadTasks.add(task);
			this.activeStatuses.add(status);
			
			ObserverHolder[] array = getObservers();
			if (notify) {
				for (int i = 0; i < array.length; i++) {
					ObserverHolder holder = array[i];
					try {
						holder.observer.onTaskAdded(status);
					}
					catch (RemoteException e) {
						synchronized (this.observers) {
							this.observers.remove(holder);
						}
					}
				}
			}			
		}
		
	}

	/**
	 * Checks completed tasks as well, so an id stays reserved until its task is removed; callers
	 * hold syncLock.
	 */
	private DownloadTask getTaskById(long id) {
		for (DownloadTask task : downloadTasks) {
			if (task.getId() == id)
				return task;
		}
		for (DownloadTask task : completedTasks) {
			if (task.getId() == id)
				return task;
		}
		
		return null;
	}

	/**
	 * Guards the task and status lists, the command queue, the scanner fields and activeTask, and
	 * is the monitor for every wait and notifyAll in this class.
	 */
	private final Object syncLock = new Object();
	private ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
	private ArrayList<DownloadTask> completedTasks = new ArrayList<DownloadTask>();
	

	/**
	 * getCopyService turns a null value into InterruptedException so callers can treat it like a
	 * cancellation.
	 */
	private volatile CopyTaskListener mCopyService;

	/**
	 * The handler is where status, error and completion callbacks are delivered.
	 */
	CopyTask(CopyTaskListener service, Handler handler) {
		
		mCopyService = service;
		context = mCopyService.getApplicationContext();
		this.handler = handler;
	}
	
	private CopyTaskListener getCopyService() throws InterruptedException {
		CopyTaskListener temp = mCopyService;
		if (temp == null)
			throw new InterruptedException();
		return temp;
	}
	
	/**
	 * Header written before the task lists; loadTasks(File) rejects a file whose magic or version
	 * differ.
	 */
	private static final long STATE_MAGIC = 4837340525956095278L;
	private static final int STATE_VERSION = 1;
	/**
	 * Static, so runThread of different instances runs one at a time and a new worker loads the
	 * state file only after the previous one has saved it.
	 */
	private static final Object oneThreadAtATime = new Object();
	
	/**
	 * Set by cancel(); the loop checks it after each command pass and on both sides of its idle
	 * wait.
	 */
	private boolean isCancelled;
	
	/**
	 * Loads saved state, gives the network up to 500 ms, then loops: drain commands, stop if
	 * cancelled, push network status into a snapshot of the active tasks, start a scan for the
	 * first task that needs one, start a download for the first ready task, and move finished
	 * tasks to the completed lists. Any action in a pass skips the idle wait, so the next pass
	 * follows at once.
	 */
	private void runThread() {
		
		synchronized (oneThreadAtATime) {
			try {

				// load prior state (if it exists).
				loadTasks();
				
				// The result is ignored; the wait only gives a connection a short chance to appear
				// before the first pass.
				waitForNetworkConnection(500);
				
				while (true) {
					boolean commands = processCommands(true);
					checkForCancel();
					DownloadTask[] tasks = null;
					// Working from a copy lets tasks be updated and threads started without
					// holding syncLock.
					synchronized (this.syncLock) {
						tasks = new DownloadTask[downloadTasks.size()];
						tasks = downloadTasks.toArray(tasks);
					}
					// The network monitor is held across the whole loop so every task sees the
					// same state.
					synchronized (this.networkStatus) {		
						for (DownloadTask task : tasks) {
							task.updateNetworkStatus(context, networkStatus);
						}				
					}
					// A new scan starts only when no scanner is recorded; onScannerThreadComplete
					// clears the field through a command.
					if (scannerThread == null) {
						// start the scanner thread
						for (int i = 0; i < tasks.length; i++) {
							DownloadTask task = tasks[i];
							if (task.needsToScan()) {
								startScannerThread(task);
								commands = true;
								break;
							}
						}
					}
					DownloadTask active = getActiveTask();
					if (active == null) {
						// start the download thread
						for (int i = 0; i < tasks.length; i++) {
							if (tasks[i].isReadyToRun()) {
								active = tasks[i];
								startDownload(active);
								commands = true;
								break;
							}
						}
					}
					for (int i = 0; i < tasks.length; i++) {
						DownloadTask task = tasks[i];
						// downloadTasks.remove returns false if a cancel already took the task, so
						// each task is moved and reported at most once; the task and its status
						// share one completion timestamp.
						if (task.isComplete()) {
							// this task is complete!
							boolean remove = false;
							synchronized (this.syncLock) {
								if (this.downloadTasks.remove(task)) {
									long timeStamp = System.currentTimeMillis();
									tasks[i].setTimeStamp(timeStamp);
									DownloadTaskStatus status = removeActiveStatus (activeStatuses, task.getId());
									status.setTimeStamp(timeStamp);
									completedTasks.add(tasks[i]);
									completedTaskStatuses.add(status);
									remove = true;
								}
							}
							if (remove) {
								// cancel() sets statusListener to null, so completions found after
								// cancellation are not reported.
								if (this.statusListener != null) {
									fireTaskComplete(task);
								}
								commands = true;
							}
						}
					}					

					// Idle handling: wait up to 15100 ms for a command. If a notifyAll wakes it
					// after, say, 3000 ms, elapsed is below 15000 and the loop runs another pass;
					// only a full timeout with no active download, no scanner, an empty queue and
					// at most one observer ends the worker.
					if (!commands) {
						
						// if there is no active task, and it's been 15 seconds
						// since there was a download task, then exit.
						
						synchronized (this.syncLock) {
							if (this.isCancelled)
								break;
							if (this.commandQueue.size() == 0) {
								long now = SystemClock.uptimeMillis();
								this.syncLock.wait(15100);
								if (this.isCancelled)
									break;
								long elapsed = SystemClock.uptimeMillis() - now;
								if (active == null && this.scannerThread == null && elapsed >= 15000) {
									if (this.observers.size() > 1)
										continue;
									
									if (this.commandQueue.size() == 0) {
										break;
									}
								}
							}
						}
					}
				}
			}
			catch (InterruptedException interrupted) {
				Log.debug("Copy task completed.");
			}
			catch (Exception e) {
				Log.error("Copy task completed abnormally.", e);
			}
			
			// Threads are stopped before saving so the state file is written from the final task
			// lists.
			try {
				cancelScannerThread();
			}
			catch (InterruptedException e) {}
			try {
				cancelDownloadThread();
			}
			catch (InterruptedException e) {}
			
			saveTasks();
			// The completion callback runs on the handler and is skipped when cancel() was called,
			// checking the flag under syncLock.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
				
					synchronized (CopyTask.this.syncLock) {
						if (!CopyTask.this.isCancelled)
							mCopyService.onCopyThreadComplete();
					}
				}
			});
		}
		
	}

	/**
	 * Removes and returns the first status with the id, or null if none matches.
	 */
	private DownloadTaskStatus removeActiveStatus(
			ArrayList<DownloadTaskStatus> array, long id) {
		for (int i = 0; i < array.size(); i++) {
			if (array.get(i).getId() == id)
				return array.remove(i);
		}
		return null;
	}

	/**
	 * Set together in startScannerThread and cleared together in cancelScannerThread;
	 * onScannerThreadComplete clears only the thread.
	 */
	private ScannerThread scannerThread;
	private DownloadTask scannerTask;
	
	/**
	 * The fields are swapped out under syncLock and the scanner is cancelled after the lock is
	 * released.
	 */
	private void cancelScannerThread() throws InterruptedException {
		ScannerThread temp = null;
		synchronized (this.syncLock) {
			if (this.scannerThread != null) {
				temp = this.scannerThread;
				this.scannerThread = null;
				this.scannerTask = null;
			}
		}

		if (temp != null)
			temp.cancel();
	}

	private void startScannerThread(DownloadTask task) {
		synchronized (this.syncLock) {
			this.scannerThread = new ScannerThread(getContext(), this, task);
			this.scannerTask = task;
			scannerThread.execute();
		}
	}

	/**
	 * Called when the scanner reports it is done; the field is cleared on the worker, and
	 * addCommand wakes the loop so the next task needing a scan can start.
	 */
	@Override
	public void onScannerThreadComplete() {
		this.addCommand (new ExecCommand() {
			
			@Override
			protected void executeOnCopytaskThread() {
				CopyTask.this.scannerThread = null;
			}
		});
	}
	
	/**
	 * A file in the app's private files directory, shared by saveTasks and loadTasks.
	 */
	private File getStateFile() {
		return this.context.getFileStreamPath("DownloadTasks.dat");
	}

	/**
	 * Reads saved tasks under syncLock; a missing or unreadable file is logged and leaves the
	 * current lists unchanged. Queued commands then run with notify off, the status lists are
	 * rebuilt as fresh copies of every task, and observers receive one full onAttach snapshot.
	 */
	private void loadTasks() throws InterruptedException {

		synchronized (syncLock) {
			File stateFile = getStateFile();
			if (stateFile.exists()) {
				try {
					loadTasks(stateFile);
				} catch (Exception e1) {
					android.util.Log.e("CopyTask", "failed to load copytask state", e1);
					Log.error("Failed to load CopyTask state.", e1);
				}
			}

			// if there are any commands on the queue, now is the time to
			// process them.
			processCommands(false);	
			
			// since we are just attaching this service, swap all active things by
			// copies
			
			this.activeStatuses.clear();
			for (DownloadTask task : this.downloadTasks) {
				this.activeStatuses.add (new DownloadTaskStatus(task));
			}
			this.completedTaskStatuses.clear();
			for (DownloadTask task : this.completedTasks) {
				this.completedTaskStatuses.add(new DownloadTaskStatus(task));
			}
			
			fireOnAttach();
		}


	}

	/**
	 * Both callers hold syncLock, so the two status arrays form a consistent snapshot; observers
	 * whose call throws are removed.
	 */
	private void fireOnAttach() {
		// fire the observers to what has happened while we were gone.

		ObserverHolder[] array = getObservers();
		if (array.length != 0) {
			DownloadTaskStatus[] active = new DownloadTaskStatus[this.activeStatuses.size()];
			active = this.activeStatuses.toArray(active);
			DownloadTaskStatus[] completed = new DownloadTaskStatus[this.completedTaskStatuses.size()];
			completed = this.completedTaskStatuses.toArray(completed);
			for (int i = 0; i < array.length; i++) {
				try {
					array[i].observer.onAttach(active, completed);
				}
				catch (RemoteException e) {
					synchronized (this.observers) {
						this.observers.remove(array[i]);
					}
				}
			}
		}
	}

	/**
	 * File layout: magic, version, count of active tasks and each task, then count of completed
	 * tasks and each task. If writing fails the file is deleted, so the next load finds no file
	 * instead of a partial one.
	 */
	private void saveTasks() {
		try (FileOutputStream stream = new FileOutputStream(getStateFile())) {
			ObjectOutputStream objectStream = new ObjectOutputStream(stream);
			objectStream.writeLong(STATE_MAGIC);
			objectStream.writeInt(STATE_VERSION);
			
			// save incomplete tasks.
			objectStream.writeInt(downloadTasks.size());
			for (int i = 0; i < downloadTasks.size(); i++)
				objectStream.writeObject(downloadTasks.get(i));
			
			objectStream.writeInt(completedTasks.size());
			for (int i = 0; i < completedTasks.size(); i++)
				objectStream.writeObject(completedTasks.get(i));
			
			objectStream.flush();
		} catch (Exception e) {
			Log.error("Failed to save state.",  e);
			getStateFile().delete();			
		}
	}
	

	/**
	 * Reads the layout written by saveTasks; each task gets this instance's statusListener. The
	 * fields are replaced only after every object has been read, so a failure midway leaves the
	 * previous lists in place.
	 */
	private void loadTasks(File file) throws IOException, ClassNotFoundException {
		
		FileInputStream stream = new FileInputStream(file);
		try {
			ObjectInputStream objectStream = new ObjectInputStream(stream);
			long magic = objectStream.readLong();
			int version = objectStream.readInt();
			if (magic != STATE_MAGIC || version != STATE_VERSION)
				throw new IOException("Bad file format.");
			int count = objectStream.readInt();
			ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
			ArrayList<DownloadTask> completed = new ArrayList<DownloadTask>();
			ArrayList<DownloadTaskStatus> activeStatuses = new ArrayList<DownloadTaskStatus>();
			ArrayList<DownloadTaskStatus> completedStatuses = new ArrayList<DownloadTaskStatus>();
			for (int i = 0; i < count; i++) {
				DownloadTask task = (DownloadTask)objectStream.readObject();
				task.setStatusListener(statusListener);
				tasks.add(task);
				activeStatuses.add(new DownloadTaskStatus(task));
			}
			
			count = objectStream.readInt();
			for (int i = 0; i < count; i++) {
				DownloadTask task = (DownloadTask)objectStream.readObject();
				task.setStatusListener(statusListener);
				completed.add(task);
				completedTaskStatuses.add(new DownloadTaskStatus(task));
			}
			
			this.downloadTasks = tasks;
			this.completedTasks = completed;
			this.activeStatuses = activeStatuses;
			this.completedTaskStatuses = completedStatuses;
		}
		finally {
			stream.close();
		}
			
		
	}

	private void onTasksChanged() {
		Utility.ensureMainThread();
	}

	/**
	 * On a change the old task is marked not running and releases the wifi lock, the new task
	 * takes the lock and is marked running, and observers get the new id or -1 for none. Switching
	 * from task A to B therefore decrements and then increments. notifyAll runs even without a
	 * change.
	 */
	private void setActiveTask(DownloadTask task) {
		synchronized (this.syncLock) {
			if (activeTask != task) {
				if (activeTask != null) {
					activeTask.setRunning(false);
					setActiveTaskWifiLocks(false);
				}
				activeTask = task;
				if (activeTask != null) {
					setActiveTaskWifiLocks(true);
					activeTask.setRunning(true);
				}
				fireActiveTaskChanged(activeTask == null ? -1 : activeTask.getId());
			}
			this.syncLock.notifyAll();
		}
	}

	private DownloadTask getActiveTask() {
		synchronized (this.syncLock) {
			return activeTask;
		}
	}

	/**
	 * The task becomes active, and observers are told, before its DownloadThread is created and
	 * started.
	 */
	private void startDownload(DownloadTask task) {
		setActiveTask(task);
		downloadThread = new DownloadThread(context, downloadThreadListener, task);		
		downloadThread.execute();
	}

	private DownloadThread downloadThread;
	private DownloadTask activeTask;

	/**
	 * If the cancel is interrupted the thread field is still cleared, but the active task stays
	 * set and the interrupt is rethrown.
	 */
	private void cancelDownloadThread() throws InterruptedException {
		DownloadThread temp = downloadThread;
		if (temp != null) {
			try {
				temp.cancel();
				setActiveTask(null);
				downloadThread = null;
			}
			catch (InterruptedException e) {
				downloadThread = null;
				throw e;
			}
		}
	}
	
	/**
	 * Because the flag is static, two calls with true in a row raise the listener's count once,
	 * and the matching false lowers it once.
	 */
	private void setActiveTaskWifiLocks(boolean value) {
		if (value != CopyTask.wifiLock) {
			CopyTask.wifiLock = value;
			if (CopyTask.wifiLock)
				mCopyService.incrementWifiLock();
			else
				mCopyService.decrementWifiLock();
		}
			
	}
	
	/**
	 * When the download thread reports its items complete, clearing the active task and the thread
	 * runs on the worker and wakes its loop.
	 */
	private DownloadThread.Listener downloadThreadListener = new DownloadThread.Listener() {
		
		@Override
		public void onDownloadItemsComplete() {
			
			CopyTask.this.addCommand (new ExecCommand() {
				
				@Override
				protected void executeOnCopytaskThread() {
					setActiveTask(null);
					CopyTask.this.downloadThread = null;
				}
			});
		}
	};

	/**
	 * Separate monitor for cancel(), so cancelling does not wait for syncLock.
	 */
	private final Object cancelSync = new Object();
	
	/**
	 * Only the first call creates the thread; priority 3 is below Thread.NORM_PRIORITY.
	 */
	void startThread() {
		if (thread == null) {
			Thread thread = new Thread (new Runnable() {
				
				@Override
				public void run() {
					runThread();
				}
			});
			this.thread = thread;
			thread.setName ("CopyTask.");
			thread.setPriority(3);
			thread.start();
		}
	}

	/**
	 * Must follow startThread, since thread is dereferenced. Sets the flag, drops statusListener
	 * so completions are no longer reported, then interrupts the worker and waits up to 5000 ms
	 * for it.
	 */
	public void cancel() {
		synchronized (this.cancelSync) {
			this.isCancelled = true;
			this.statusListener = null;
		}
		try {
			thread.interrupt();
			thread.join(5000);
		}
		catch (InterruptedException e) {
			Log.error("Failed to shut down Download thread.");
		}
	}

	private void checkForCancel() throws InterruptedException {
		synchronized (this.cancelSync) {
			if (this.isCancelled)
				throw new InterruptedException();
		}
	}
	
	static class HelloRequest implements Command {}
		
	/**
	 * Static, so ids are drawn from one shared counter in the range 18000 to 19999.
	 */
	private static long nextTaskId = 18000;

	/**
	 * Coalesces progress: the first change for a task schedules one handler run 100 ms later,
	 * later changes inside that window are dropped, and the run reads the task's current status so
	 * the newest values are sent. Errors are posted to the handler without delay.
	 */
	private DownloadTask.StatusListener statusListener = new DownloadTask.StatusListener() {

		// Ids with a pending handler run; guarded by syncLock.
		private final HashSet<Long> dirtyStatuses = new HashSet<Long>();
		
		@Override
		public void onStatusChanged(final DownloadTask task,
				final DownloadTask.Status status) {
			
			synchronized (syncLock) {
				if (dirtyStatuses.contains(task.getId()))
					return;
				dirtyStatuses.add(task.getId());
			}
			CopyTask.this.handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					synchronized (syncLock) {
						dirtyStatuses.remove(task.getId());
					}
					CopyTask.this.onStatusChanged(task.getId(), task.getCurrentStatus());
				}
			}, 100);
		}
		
		@Override
		public void onTaskError(final DownloadTask task, final DownloadError e) {
			
			CopyTask.this.handler.post(new Runnable() {
				
				@Override
				public void run() {
					CopyTask.this.onTaskError(task, e);
				}
			});
			
		}

		@Override
		public Context getContext() {
			return CopyTask.this.getContext();
		}
	};


	/**
	 * Runs on the handler; errors for a task with no status are dropped, otherwise the error is
	 * added to the status and sent to every observer.
	 */
	private void onTaskError(DownloadTask task, DownloadError e) {

		DownloadTaskStatus status = getDownloadTaskStatus(task.getId());
		if (status == null)
			return;
		synchronized (status) {
			status.addError(e);
		}
		
		ObserverHolder[] array = getObservers();
		for (int i = 0; i < array.length; i++) {
			ObserverHolder holder = array[i];
			try {
				holder.observer.onTaskError(task.getId(), e);
			}
			catch (RemoteException r) {
				synchronized (this.observers) {
					this.observers.remove(holder);
				} 
			}			
		}
	}

	/**
	 * Each fire method broadcasts to a snapshot of observers and removes any whose remote call
	 * throws, while the rest still receive the event.
	 */
	private void fireTaskRemoved(DownloadTask task) {
		ObserverHolder[] array = getObservers();
		for (int i = 0; i < array.length; i++) {
			ObserverHolder holder = array[i];
			try {
				holder.observer.onTaskRemoved(task.getId());
			}
			catch (RemoteException e) {
				synchronized (this.observers) {
					this.observers.remove(holder);
				} 
			}			
		}
	}

	private void firePauseChanged(long taskId, boolean value) {
		ObserverHolder[] array = getObservers();
		for (int i = 0; i < array.length; i++) {
			ObserverHolder holder = array[i];
			try {
				holder.observer.onPauseChanged(taskId, value);
			}
			catch (RemoteException e) {
				synchronized (this.observers) {
					this.observers.remove(holder);
				} 
			}			
		}
	}

	private void fireTaskComplete(DownloadTask task) {
		ObserverHolder[] array = getObservers();
		for (int i = 0; i < array.length; i++) {
			ObserverHolder holder = array[i];
			try {
				holder.observer.onTaskCompleted(task.getId(), task.getTimeStamp());
			}
			catch (RemoteException e) {
				synchronized (this.observers) {
					this.observers.remove(holder);
				} 
			}			
		}
	}

	private void fireActiveTaskChanged(long activeTaskId) {
		ObserverHolder[] array = getObservers();
		for (int i = 0; i < array.length; i++) {
			ObserverHolder holder = array[i];
			try {
				holder.observer.onRunningTaskChanged(activeTaskId);
			}
			catch (RemoteException e) {
				synchronized (this.observers) {
					this.observers.remove(holder);
				} 
			}			
		}
	}	
	
	/**
	 * Runs on the handler; observers are called only when setStatus returns true for the new
	 * progress and message, and not at all after cancel().
	 */
	private void onStatusChanged(long taskId, DownloadTask.Status status) {
		
		if (this.isCancelled)
			return;

		DownloadTaskStatus taskStatus = getDownloadTaskStatus(taskId);
		if (taskStatus == null)
			return;
		synchronized (taskStatus) {
			if (taskStatus.setStatus(status.getProgress(), status.getStatusMessage())) {

				ObserverHolder[] array = getObservers();
				for (int i = 0; i < array.length; i++) {
					try {
						array[i].observer.onTaskStatusChanged(taskId, status.getProgress(), status.getStatusMessage());
					}
					catch (RemoteException e) {
						synchronized (this.observers) {
							this.observers.remove(array[i]);
						} 
					}
				}				
			}
		}		
	}
			
	/**
	 * Searches active statuses before completed ones; returns null once the task has been removed.
	 */
	private DownloadTaskStatus getDownloadTaskStatus(long id) {
		synchronized (this.syncLock) {
			for (int i = 0; i < this.activeStatuses.size(); i++) {
				if (activeStatuses.get(i).getId() == id) {
					return activeStatuses.get(i);
				}
			}
			for (int i = 0; i < completedTaskStatuses.size(); i++) {
				if (completedTaskStatuses.get(i).getId() == id) {
					return completedTaskStatuses.get(i);
				}
			}
			
			return null;
		}
	}

	/**
	 * The two locks are taken one after the other, not nested; the notifyAll lets the network wait
	 * and the idle wait re-check.
	 */
	public void setNetworkStatus(int networkState) {
		synchronized (this.networkStatus) {
			this.networkStatus.setNetworkState(networkState);
		}
		synchronized (this.syncLock) {
			this.syncLock.notifyAll();
		}		
	}

	public void setConnectedDevices(List<ClientDeviceInfo> connectedDevices) {
		synchronized (this.networkStatus) {
			this.networkStatus.setClientDevices(connectedDevices);
		}
		synchronized (this.syncLock) {
			this.syncLock.notifyAll();
		}		
	}

	/**
	 * Formats the current time with time, date and year using the device's locale settings.
	 */
	private String getCurrentDateTime() {
        final long now = System.currentTimeMillis();
        final String dateString = DateUtils.formatDateTime(getContext(), now, DateUtils.FORMAT_SHOW_TIME|
                DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE);
        return dateString;
	}

	public boolean hasNetworkConnetion() {
		return this.networkStatus.isNetworkConnected();
	}

	/**
	 * Returns true as soon as a connection is seen. Each wait uses the full timeout: with 500 ms
	 * and a wake at 200 ms the loop waits again, so the total can pass 500 ms before the final
	 * check.
	 */
	private boolean waitForNetworkConnection(int timeToWaitMilliseconds) throws InterruptedException {
		long startTime = SystemClock.uptimeMillis();
		while (true) {
			synchronized (this.syncLock) {
				if (hasNetworkConnetion()) {
					return true;
				}
				this.syncLock.wait(timeToWaitMilliseconds);
				if (SystemClock.uptimeMillis() - startTime >= timeToWaitMilliseconds) {
					return hasNetworkConnetion();
				}
			}			
		}
	}		
	
	
	/**
	 * Marker for objects accepted by addCommand.
	 */
	static interface Command {}
	
	/**
	 * Task id -1 applies to every active task; value true pauses and false resumes.
	 */
	static class PauseRequest implements Command {
		
		private final long taskId;
		private final boolean value;
		
		PauseRequest(long taskId, boolean value) {
			this.taskId = taskId;
			this.value = value;
		}
		
		long getTaskId() {
			return this.taskId;
		}

		public boolean getValue() {
			return this.value;
		}
	}
	
	/**
	 * Task id -1 removes every task; otherwise one active or completed task is removed.
	 */
	static class CancelRequest implements Command {
		
		private final long taskId;
		
		CancelRequest(long taskId) {
			this.taskId = taskId;
		}
		
		long getTaskId() {
			return this.taskId;
		}
	}


}
