/*
 * Downloads audio tracks from a UPnP media server to local storage as a background Android
 * service, one job at a time. Each start request is queued, and checkForNewTask turns the queue
 * head into a CopyTask. The task waits for the browser service, the media scanner and the
 * requested device, collects track IDs, then copies them one by one on a worker thread and hands
 * each finished file to the media scanner. A lock count is taken per queued request and released
 * when its task ends; it decides when the service releases its Wi-Fi lock, stops the thread,
 * unbinds and stops itself. Progress, cancel and final results are shown through notifications.
 */
package com.daltevo.twoplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.daltevo.twoplayer.Upnp.UpnpDevice;
import com.daltevo.twoplayer.Upnp.UpnpDeviceObserver;
import com.daltevo.twoplayer.Upnp.UpnpException;
import com.daltevo.twoplayer.UpnpMedia.IContentDirectory;
import com.daltevo.twoplayer.UpnpMedia.MediaList;
import com.daltevo.twoplayer.UpnpMedia.MediaObject;
import com.daltevo.twoplayer.UpnpMedia.TrackMediaItem;
import com.daltevo.twoplayer.UpnpMedia.UpnpContentDirectory;
import com.daltevo.twoplayer.asyncio.AsyncOperation;
import com.daltevo.twoplayer.asyncio.WorkerThread;
import com.daltevo.twoplayer.didl.Didl;
import com.daltevo.twoplayer.didl.DidlItem;
import com.daltevo.twoplayer.didl.DidlResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

public class CopyService extends Service {
	UpnpBrowserService mBrowserService;
	TwoPlayerServiceConnection<UpnpBrowserService> mBrowserServiceConnection;
	WorkerThread workerThread;
	/**
	 * Number of holds on the service: one per queued request plus a short hold in onStartCommand.
	 * When it falls to zero the service shuts down.
	 */
	int lockCount;
	/**
	 * Pending request intents in arrival order; only the head is inspected when merging with a
	 * running task.
	 */
	Queue<Intent> copyQueue = new LinkedList<Intent>();
	private WifiManager.WifiLock wifiLock;
	private WifiManager wifiManager;
	/**
	 * Shared across tasks so each progress and final notification gets its own ID.
	 */
	private static int nextNotificationID = 1;
	/**
	 * The single task being run, or null when idle; new tasks start only while this is null.
	 */
	CopyTask currentTask;
	
	private File getContentDirectory() {
		return new File("/sdcard/2Player/downloads");
	}
	
	private void addOperation(Intent intent) {
    	copyQueue.add(intent);
	}

	public Intent popFromQueue() {
		return copyQueue.poll();
	}
	
	/**
	 * True only when the head of the queue asks for the same device, read from its "device" extra.
	 * An empty queue or a head without that extra gives false, and requests behind a different
	 * device's request are not seen.
	 */
	public boolean isExtraRequestWaiting(String deviceID) {
		Intent operation = copyQueue.peek();
		
		if(operation == null) {
			return false;
		}
		
		String nextDeviceID = operation.getStringExtra("device");
		
		if(nextDeviceID == null) {
			return false;
		}
		
		return deviceID.equals(nextDeviceID);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart passes a null intent; nothing was queued then.
		String action = intent != null ? intent.getAction() : "IGNORE";
		
		// CANCEL sets the running task's flag; the copy loop and browse listener notice it at
		// their next check.
		if("CANCEL".equals(action)) {
			if(currentTask != null) {
				if(currentTask != null) {
					currentTask.cancel();
				}
			}
			else {
				// No task is running. Cancel the associated notification and
				// ignore this request.
				try {
					// With no running task, only the notification whose ID came in the extras is
					// removed. If the intent carries no extras, the resulting exception is
					// swallowed; -1 means no ID was sent.
					int id = intent.getExtras().getInt("notificationID", -1);
					if(id != -1) {
						String ns = Context.NOTIFICATION_SERVICE;
						NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
						notificationManager.cancel(id);
					}
				} catch(Exception e) {
					// ignore
				}
			}
		}
		else if("IGNORE".equals(action)) {
			// Nothing to do.
		}
		else {
			// Each queued request takes one lock here, released by onTaskComplete, onError or, for
			// a merged request, by processAdditionalRequest. The worker thread is started before
			// checkForNewTask so a task created now can use it.
			addOperation(intent);
			lockService();
			startThread();		
			checkForNewTask();
		}
		
		// Shuts the service down if no operation is holding it.
		lockService();
		// For example, a CANCEL with nothing queued takes lockCount from 0 to 1 and back to 0,
		// which stops the service; with a task running it only goes up and back down by one.
		unlockService();
		
		return START_STICKY;
	}
	
	private void lockService() {
		lockCount++;
	}

	/**
	 * Decrements before testing, so only the call that brings the count to exactly zero shuts
	 * down.
	 */
	private void unlockService() {
		if(--lockCount == 0) {
			// There are no more copy operations waiting. The service can shut
			// down.
			shutDownService();
		}
	}
	
	/**
	 * Every step tolerates parts that were never started, so it can run after a CANCEL or IGNORE
	 * request that never started the thread.
	 */
	private void shutDownService() {
		if(wifiLock != null) {
    		wifiLock.release();
    		wifiLock = null;
    	}
		
		if(workerThread != null) {
			workerThread.Stop();
		}
				
		unbindFromBrowserService();
		
		stopSelf();		
	}

	/**
	 * Digits for the four-character hash suffix used when a name is too long.
	 */
	String binCoding = "abcdefghjklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final String reservedCharacters = "/:.`~#$%&*|\\\"'?><_";
	/**
	 * Maps each reserved character to '_' plus its four-digit upper-case hex code, e.g. "AC/DC"
	 * becomes "AC_002FDC". A result longer than 32 characters keeps its first 28 and gets a
	 * 4-character suffix built from the hash of the cut-off tail, so the output is at most 32
	 * characters.
	 */
	private String toSafeFileName(String text) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			if (reservedCharacters.indexOf(ch) != -1) {
				sb.append('_');
				sb.append(hexString.charAt((((int) ch) >> 12) & 0xf));
				sb.append(hexString.charAt((((int) ch) >> 8) & 0xf));
				sb.append(hexString.charAt((((int) ch) >> 4) & 0xf));
				sb.append(hexString.charAt((((int) ch) >> 0) & 0xf));
			} else {
				sb.append(ch);
			}
		}

		if (sb.length() > 32) {
			String original = sb.toString();
			sb.setLength(28);

			// Masking the sign bit keeps the hash non-negative so each remainder is a valid index
			// into binCoding.
			int hash = original.substring(28).hashCode() & 0x7fffffff;
			int len = binCoding.length();
			
			// Writes the hash in base binCoding.length(), least significant digit first, keeping
			// only four digits.
			for (int i = 0; i < 4; i++) {
				int groupBin = hash / len;
				int codeBin = hash - groupBin * len;

				sb.append(binCoding.charAt(codeBin));
				hash = groupBin;
			}
		}

		return sb.toString();
	}

	private static final String hexString = "0123456789ABCDEF";

	/**
	 * The next task is created before the lock is released, and a queued request still holds the
	 * count above zero, so the service keeps running.
	 */
	private void onTaskComplete() {
		currentTask = null;
		checkForNewTask();
		unlockService();
	}

	/**
	 * Only one task runs at a time; a request queued while busy waits here until the current task
	 * completes or fails.
	 */
	private void checkForNewTask() {
		if(currentTask == null) {
			Intent nextOperation = copyQueue.poll();
			
			if(nextOperation != null) {
				currentTask = new CopyTask(nextOperation);
			}			
		}
	}
	
	/**
	 * Same sequence as onTaskComplete, used when a task ends with an error.
	 */
	public void onError() {
		currentTask = null;
		checkForNewTask();
		unlockService();
	}

	/**
	 * One download job. The chain runs from the constructor or onBrowserServiceConnected to
	 * onGotBrowserService, media scanner connect, onMediaScannerConnected, the device watch,
	 * DeviceAdded, onGotDevice, browseForMoreContent and startCopy. It then repeats copyFile
	 * through copyFileFromMetadata until onComplete or onError.
	 */
	private class CopyTask implements UpnpDeviceObserver, MediaScannerConnection.MediaScannerConnectionClient {
		Intent operation;
		Notification notification;
		NotificationManager mNotificationManager;
		MediaScannerConnection scannerConnection;
		/**
		 * Guards isCancelled, which is set by cancel() from the service and read from the worker
		 * thread's copy loop.
		 */
		Object cancelSync = new Object();
		boolean isCancelled;
		boolean isComplete;
		UpnpContentDirectory contentDirectory;
		/**
		 * Index of the next entry of fileIDs to request; raised as soon as a metadata request is
		 * started.
		 */
		int currentFile;
		/**
		 * Scans started but not yet reported through onScanCompleted; completion waits for this to
		 * reach zero.
		 */
		int outstandingScans;
		PendingIntent cancelIntent;
		PendingIntent contentIntent;
		int notificationID;
		UpnpBrowserService browserService;
		UpnpDevice device;
		/**
		 * Accumulates node IDs across the original request and any merged requests for the same
		 * device.
		 */
		Vector<String> fileIDs = new Vector<String>();
		String getDeviceID() {
			return operation.getStringExtra("device");
		}
		
		private boolean isNewRequestWaiting() {
			
			return isExtraRequestWaiting(getDeviceID());
		}

		/**
		 * Takes over the next queued request for the same device. Its intent replaces operation,
		 * so getNodeID and isList read the new values, and browsing appends its tracks to fileIDs
		 * while currentFile keeps its place.
		 */
		private void processAdditionalRequest() {
        	if(isExtraRequestWaiting(getDeviceID())) {
        		Intent intent = popFromQueue();
        		
            	if(intent != null) {
            		// No task of its own will release the merged request's lock from onStartCommand.
            		unlockService();
            		operation = intent;
            		browseForMoreContent(false);
            	}
        	}		
		}

		int filesCopied;
		public CopyTask(Intent operation) {
			// The ID must be set before InitializeNotification, which stores it in the cancel
			// intents' extras.
			notificationID = nextNotificationID++;
			InitializeNotification();
			
			this.operation = operation;
			scannerConnection = new MediaScannerConnection(CopyService.this, this);
			
			updateProgress(0, 0, "Connecting to UPNP browser service...");
			// If the browser service is already known it is used now; otherwise
			// onBrowserServiceConnected supplies it later.
			if(mBrowserService != null) {
				this.browserService = mBrowserService;
				onGotBrowserService(mBrowserService);
			}
		}
		
		public boolean getIsCancelled() {
			boolean isCancelled;
			synchronized (cancelSync) {
				isCancelled = this.isCancelled;
			}
			
			return isCancelled;
		}

		public void cancel() {
			synchronized (cancelSync) {
				isCancelled = true;
			}
		}
		
		public void onFatalError(Throwable t) {
			ErrorDialog.show(CopyService.this, new Exception("Copy service failed.", t));
		}
		
		String getNodeID() {
			return operation.getStringExtra("node");
		}
		
		boolean isList() {			
			return operation.getStringExtra("downloadType").equals("list");
		}

		public void onBrowserServiceConnected(UpnpBrowserService browserService) {
			// Ignores later notices so the chain starts only once per task.
			if(this.browserService == null) {
				this.browserService = browserService;
				onGotBrowserService(browserService);
			}
		}
						
		private void onGotBrowserService(UpnpBrowserService browserService) {
			this.browserService = browserService;
			updateProgress(0, 0, "Connecting to media scanner...");
			scannerConnection.connect();
		}		

		public void onMediaScannerConnected() {
			updateProgress(0, 0, "Scanning for device...");
			String query = getDeviceID();
			// The device is matched in DeviceAdded by its unique name against the "device" extra.
			browserService.watch(query, this);
		}

		public void onBrowsingStopped() {
		}
		
		/**
		 * The ongoing progress notification is removed and the result is posted under a fresh ID,
		 * so it is a separate notification without the ongoing flag.
		 */
		public void setFinalNotification(String messageResult) {
			try {
				mNotificationManager.cancel(notificationID);
				notificationID = nextNotificationID++;
				Context context = getApplicationContext();
				String title = "Download complete";
				
				if(getIsCancelled()) {
					title = "Download cancelled";
				}
				
				notification = new Notification(R.drawable.ics_download, title, System.currentTimeMillis());
				notification.setLatestEventInfo(getApplicationContext(), title, messageResult, contentIntent);
				mNotificationManager.notify(notificationID, notification);
			}
			catch(Throwable t) {
				onFatalError(new Exception("Error setting final notification.", t));
			}			
		}
		/**
		 * Sets the progress bar and text of the ongoing notification and re-posts it; failures go
		 * to onFatalError rather than stopping the copy.
		 */
		private void updateProgress(int current, int total, String message) {
			try {
				if(current == 0 && total == 0) {
					// Avoid a zero maximum while the total is still unknown.
					total = 1;
				}
				
				notification.contentView.setProgressBar(R.id.status_progress, total, current, false);	
				notification.contentView.setTextViewText(R.id.status_text, message);
				mNotificationManager.notify(notificationID, notification);
			}
			catch(Throwable t) {
				onFatalError(new Exception("Can't update progress.", t));
			}
		}		

		private void InitializeNotification() {
			try {				
				String ns = Context.NOTIFICATION_SERVICE;
				mNotificationManager = (NotificationManager) getSystemService(ns);
				Context context = getApplicationContext();
				
				// Both the cancel button and a tap on the notification start
				// CancelDownloadActivity with action CANCEL and this task's notification ID in the
				// extras.
				Intent notificationIntent = new Intent(context, CancelDownloadActivity.class);
				notificationIntent.setAction("CANCEL");
				Bundle extras = new Bundle();
				extras.putInt("notificationID", notificationID);
				notificationIntent.putExtras(extras);
				cancelIntent = PendingIntent.getActivity(CopyService.this, 0, notificationIntent, 0);
		
				notificationIntent = new Intent(context, CancelDownloadActivity.class);
				notificationIntent.setAction("CANCEL");
				extras = new Bundle();
				extras.putInt("notificationID", notificationID);
				notificationIntent.putExtras(extras);
				contentIntent = PendingIntent.getActivity(CopyService.this, 0, notificationIntent, 0);			
		        notification = new Notification(R.drawable.ics_download, "Downloading songs...", System.currentTimeMillis());
		        // Marks the progress notification as ongoing so it stays until
		        // setFinalNotification cancels it.
		        notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_progress);
		        notification.contentIntent = contentIntent;
				notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ics_download);
				notification.contentView.setTextViewText(R.id.status_text, "Downloading...");
				notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
				notification.contentView.setOnClickPendingIntent(R.id.status_cancel, cancelIntent);
		        mNotificationManager.notify(notificationID, notification);
			}
			catch(Throwable t) {
				onFatalError(t);
			}
		}

		/**
		 * Called for devices found by the watch; only the one whose unique name equals the
		 * requested device ID starts the copy.
		 */
		public void DeviceAdded(UpnpDevice device) {
			String matching = device.getDeviceUniqueName();
			
			if(matching.equals(getDeviceID())) {
				onGotDevice(device);
			}
			
		}

		public void DeviceRemoved(UpnpDevice device) {
		}

		private void onGotDevice(UpnpDevice device) {
			this.device = device;
			
			try {
				// A failure to open the content directory ends the task through onError.
				this.contentDirectory = new UpnpContentDirectory(device);
			} catch (UpnpException e) {
				onError(e);
				return;
			}
			
			browseForMoreContent(true);
		}

		/**
		 * For a "list" request, recursively browses the node for audio items and keeps only
		 * TrackMediaItem entries; otherwise the node itself is the single file. firstTime is false
		 * when a merged request appends to a running copy.
		 */
		private void browseForMoreContent(boolean firstTime) {
			final boolean myIsFirstTime = firstTime;
			
			if(isList()) {
				if(firstTime) {
					updateProgress(0, 0, "Scanning for content....");
				}
				
				contentDirectory.beginBrowseRecursive(0, getNodeID(), "", "object.item.audio", 
						new IContentDirectory.RecursiveBrowseListener() {
					int totalFiles;	
	
					public void onError(Exception exception) {
						CopyTask.this.onError(exception);
					}
	
					public boolean onItemsReceived(MediaList parsedList) {			
						for(int i = 0; i < parsedList.size(); i++) {
							MediaObject object = parsedList.get(i);
							
							if(object instanceof TrackMediaItem) {
								String nodeId = object.getID();
								fileIDs.add(nodeId);
							}
						}
						// totalFiles holds the size of fileIDs, which for merged requests includes
						// files from earlier requests.
						totalFiles = fileIDs.size();
						
						// During a merged browse the progress count is refreshed as new IDs
						// arrive; e.g. with currentFile 3 and fileIDs grown to 10 it shows "4 of
						// 10 files.".
						if(!myIsFirstTime) {
							String message = String.format("%d of %d files.", currentFile + 1, fileIDs.size());
							updateProgress(currentFile, fileIDs.size(), message);
						}
						
						// Returning false stops the recursive browse once the task is cancelled.
						return !getIsCancelled();
					}
	
					public void onQueryComplete() {
						startCopy(totalFiles);
					}
				
				});	
			}
			else {
				fileIDs.add(getNodeID());
				startCopy(1);
			}
		}

		private void startCopy(int filesToCopy) {
			updateProgress(0, fileIDs.size(), "Copying....");
			copyFile();
		}

		HttpClient httpClient = null;
		
		/**
		 * Created on first use and dropped in cleanUp.
		 */
		HttpClient getHttpClient() {
			if(httpClient == null) {
				httpClient = TwoPlayerHttpClient.getInstance();
			}
			
			return httpClient;
		}
		
		byte []copyBuffer; 
		/**
		 * One step of the copy loop. A waiting request for the same device is merged first;
		 * otherwise a cancel or an exhausted list completes the task, and else the metadata of the
		 * next ID is requested. The next step is started again from copyFileFromMetadata or its
		 * worker's onComplete, so one file is in flight at a time.
		 */
		private void copyFile() {
        	if(isNewRequestWaiting()) {
        		processAdditionalRequest();	        		
        	}
        	else if(getIsCancelled() || currentFile >= fileIDs.size()) {
				onComplete();
			}
			else {
				// For example, with currentFile 0 and five IDs the message is "1 of 5 files." and
				// the bar stands at 0 of 5.
				String message = String.format("%d of %d files.", currentFile + 1, fileIDs.size());
				updateProgress(currentFile, fileIDs.size(), message);
				Log.debug("Copying node %s", fileIDs.get(currentFile));
				contentDirectory.beginGetFullMetadata(fileIDs.get(currentFile), new IContentDirectory.EndGetFullMetadata() {
					public void onEndGetFullMetadata(String xml, Didl result) {
						copyFileFromMetadata(result);
					}
					public void onError(Throwable exception) {
						CopyTask.this.onError(exception);
					}
				}, false);			
				// Advanced right after the request is issued, so the next copyFile call moves to
				// the following ID.
				currentFile++;
			}
		}

		private void copyFileFromMetadata(Didl didl) {
			// Metadata with no items skips straight to the next file.
			if(didl.getItems().size() == 0) {
				copyFile();
				return;
			}

			final DidlItem didlItem = (DidlItem) didl.getItems().get(0);
			// The download runs on the worker thread; its outcome is kept in exception and
			// fileToScan and acted on in onComplete.
			CopyService.this.workerThread.Execute(new AsyncOperation() {
				Exception exception;
				String fileToScan;
				public void run() throws Exception {
					try {
						HttpClient client = getHttpClient();
						InputStream sourceStream = null;
						OutputStream destStream = null;
						File destFile = null;
						
						try {
							DidlResource res = didlItem.getNativeResource();
							
							if(res == null) {
								throw new Exception("Bad response. Server did not provide a file resource.");
							}
							
							String url = res.getURL();
												
							Log.debug("Requesting head: " + url.toString());				
							HttpHead request = new HttpHead(url);				
							HttpResponse response = client.execute(request);
							// The Content-Type from a HEAD request picks the file extension;
							// anything but exactly one such header fails this file.
							Header[] headers = response.getHeaders("Content-Type");
							
							if(headers == null || headers.length != 1) {
								throw new Exception("Bad response. Server did not provide a MIME type header.");

							}
							
							String mimeType = headers[0].getValue();
							String extension = MimeTypes.getFileExtensionFromMimeType(mimeType);
							
							// An unknown MIME type skips the file without error; fileToScan stays
							// null, so nothing is scanned or counted.
							if(extension == null) {
								Log.error("Unrecognized mime type: " + mimeType);
								return;
							}
	
							String destFileName = makeContentFileName(didlItem);
							destFileName += extension;	
							destFile = new File(destFileName);					
							
							// An existing file is kept and skipped, so repeated downloads count
							// only new files.
							if(destFile.exists()) {
								// The file already exists.
								return;
							}
							
							HttpGet get = new HttpGet(url);
							response = client.execute(get);
							
							Log.debug("Requesting content: " + url.toString());
							
							sourceStream = response.getEntity().getContent();
							destFile.getParentFile().mkdirs();
							
							Log.debug("Copying " + url.toString());
							
							destStream = new FileOutputStream(destFile);
							
							// A 32 KiB buffer (1 << 15 bytes) is allocated once per task and
							// reused for every file.
							if(copyBuffer == null) {
								copyBuffer = new byte[(1 << 15)];
							}
							
							while(true) {
								// Checked before each read, so a cancel stops the transfer within
								// one buffer. The thrown exception reaches onError, which treats a
								// cancelled task as complete.
								if(getIsCancelled()) {
									throw new Exception("Cancelled.");
								}
								
								int bytes;
								
								try {
									bytes = sourceStream.read(copyBuffer);
								}
								catch(Exception sourceException) {
									throw new Exception ("Can't read source file.", sourceException);
								}
								
								if(bytes == -1) {
									break;
								}
								
								try {
									destStream.write(copyBuffer, 0, bytes);
								}
								catch(Exception destException) {
									throw new Exception("Can't write to file.", destException);
								}										
							}
							
							// Clearing destStream and destFile after a clean close tells the
							// finally block not to delete the finished file.
							destStream.close();
							destStream = null;	
													
							Log.debug("Copy complete.");
			
							filesCopied++;
							fileToScan = destFile.toString();
							destFile = null;							
						}
						finally {
							if(sourceStream != null) {
								try {
									sourceStream.close();
								}
								catch(Exception e) {
									// ignore
								}
							}
							
							// A non-null destStream here means the copy stopped part way, so the
							// partial file is removed.
							if(destStream != null) {
								try {
									destStream.close();
								}
								catch(Exception e) {
									// ignore
								}
								
								if(destFile != null && destFile.exists()) {
									// Don't want to leave half-formed files around.
									try {
										destFile.delete();
									}
									catch(Exception e) {
										// ignore
									}
								}
							}							
						}
					}
					catch(Exception e) {
						// Errors are held rather than thrown so onComplete can report them through
						// the task's onError.
						exception = e;
					}
					catch(Throwable t) {
						exception = new Exception("Runtime error.", t);
					}
				}			

				// Starts the next copy only on success; a failed file ends the task through
				// onError. A finished file is first queued for scanning and counted in
				// outstandingScans.
				public void onComplete(Exception dispatchException) {
					if(exception != null) {
						CopyTask.this.onError(exception);
					}
					else {
						if(fileToScan != null) {
							if(scannerConnection != null) {
								scannerConnection.scanFile(fileToScan, null);
								outstandingScans++;
								fileToScan = null;
							}
						}
						
						CopyTask.this.copyFile();
					}
				}
			});
		}

		/**
		 * Builds downloads/artist/album/title, using "Unknown" for missing parts and a two-digit
		 * track prefix when the track number is non-zero. For example, artist "AC/DC", no album,
		 * title "Back" and track 3 give .../AC_002FDC/Unknown/03 Back. The caller appends the
		 * extension.
		 */
		String makeContentFileName(DidlItem didlItem) {
			File contentDirectory = getContentDirectory();
			String albumArtist = didlItem.getAlbumArtist();
			
			if(Utility.isNullOrEmpty(albumArtist)) {
				albumArtist = "Unknown";
			}
			
			String album = didlItem.getAlbum();
			
			if(Utility.isNullOrEmpty(album)) {
				album = "Unknown";
			}
			
			String title = didlItem.getTitle();
			
			if(Utility.isNullOrEmpty(title)) {
				title = "Unknown";
			}
			
			if(didlItem.getOriginalTrackNumber() != 0) {
				title = String.format("%02d ", didlItem.getOriginalTrackNumber()) + title;
			}
			
			albumArtist = toSafeFileName(albumArtist);
			album = toSafeFileName(album);
			title = toSafeFileName(title);
			File artistDirectory = new File(contentDirectory, albumArtist);
			File albumDirectory = new File(artistDirectory, album);
			File titleFile = new File(albumDirectory, title);
			return titleFile.getAbsolutePath();
		}

		public void onScanCompleted(String path, Uri uri) {
			outstandingScans--;
			
			// The final notification waits until every scan has returned and the copy loop has
			// finished or been cancelled (onComplete). A task that already finished does not
			// finish again.
			if(outstandingScans == 0 && isComplete && currentTask == CopyTask.this) {
				onCompleteAndScansComplete();
			}
		}

		/**
		 * The count covers only files downloaded in this task, not existing ones that were
		 * skipped.
		 */
		private void onCompleteAndScansComplete() {
			String resultMessage = String.format("%d new files copied.", filesCopied);
			setFinalNotification(resultMessage);
			shutDown();
		}
		
		/**
		 * Without pending scans, or when cancelled, the final notification is posted at once;
		 * otherwise it waits for onScanCompleted.
		 */
		private void onComplete() {
			isComplete = true;
			
			if(outstandingScans != 0 && !isCancelled) {
				updateProgress(100, 100, "Waiting for media scan to complete...");
			}
			else {
				onCompleteAndScansComplete();
			}
		}

		private void shutDown() {
			cleanUp();
			onTaskComplete();
		}

		/**
		 * Releases the task's notification intents, scanner connection, HTTP client reference and
		 * content directory; each is nulled so repeated calls do nothing.
		 */
		private void cleanUp() {
			if(cancelIntent != null) {
				cancelIntent.cancel();
				cancelIntent = null;
			}
			
			if(contentIntent != null) {
				contentIntent.cancel();
				contentIntent = null;
			}
			
			if(scannerConnection != null) {
				scannerConnection.disconnect();
				scannerConnection = null;
			}
			
			if(httpClient != null) {
				httpClient = null;
			}
			
			if(contentDirectory != null) {
				contentDirectory.close();
				contentDirectory = null;
			}
		}

		/**
		 * Turns the exception into a user-facing message via ErrorDialog.
		 */
		private void onError(Throwable exception) {
			onError(ErrorDialog.getExceptionMessage(CopyService.this, exception));
		}
		
		/**
		 * A cancelled task reports a normal completion, since cancelling itself surfaces as an
		 * error from the copy loop. Otherwise currentTask is cleared first so onScanCompleted
		 * cannot finish this task again, then the error is shown and the service moves on to the
		 * next request.
		 */
		private void onError(String message) {			
			if(getIsCancelled()) {
				onComplete();
			}
			else {
				currentTask = null;
				setFinalNotification(message);			
				cleanUp();
				CopyService.this.onError();
			}
		}	
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * The bound service is not handed to tasks on connect; it arrives through
	 * browserServiceNotification.onBrowsingStarted, which passes it to the current task.
	 */
	private void bindToBrowserService() {
		mBrowserServiceConnection = new TwoPlayerServiceConnection<UpnpBrowserService>(this, UpnpBrowserService.class, 
				new ServiceConnectionListener<UpnpBrowserService>() {

			public void onDisconnected() {
				if(connectingBrowserService != null) {
					connectingBrowserService.unobserve(browserServiceNotification);
					connectingBrowserService = null;
				}				
			}

			public void onConnected(UpnpBrowserService browserService) {
				connectingBrowserService = browserService;
				connectingBrowserService.observe(browserServiceNotification);
			}			
		});
	}

	/**
	 * Does its work only for the first request: it takes a Wi-Fi lock, starts the worker thread
	 * and binds to the browser service. A thread start failure is rethrown as an unchecked
	 * exception.
	 */
	private void startThread() {
		if(workerThread == null) {
			wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    	wifiLock = wifiManager.createWifiLock("2Player copy service");
	    	wifiLock.acquire();
			workerThread = new WorkerThread("Copy worker thread.");
	
			try {
				workerThread.Start();
			}
			catch(Exception e) {
				Log.error("Can't start CopyService thread.");
				throw new RuntimeException(e);
			}
			
			bindToBrowserService();
		}
	}

	private void unbindFromBrowserService() {
		if(mBrowserServiceConnection != null) {
			mBrowserServiceConnection.Disconnect();
		}
	}
	
	/**
	 * The service instance observed between onConnected and onDisconnected.
	 */
	private UpnpBrowserService connectingBrowserService;
	UpnpBrowserService.BrowserServiceObserver browserServiceNotification = new UpnpBrowserService.BrowserServiceObserver() {

		public void onStateChanged(int newState) {
			// do nothing.
		}

		public void onWifiChanged(String state, int addresses) {
			
		}

		public void onWifiConnected(String ssid) {
			
		}

		public void onWifiDisconnected() {
			
		}

		// Remembered for tasks created later, whose constructors use it at once.
		public void onBrowsingStarted(String currentWifiSSID, UpnpBrowserService browserService) {
			mBrowserService = browserService;

			if(currentTask != null) {
				currentTask.onBrowserServiceConnected(mBrowserService);
			}
		}

		// Only the browsing notice is forwarded; the task keeps its own reference.
		public void onBrowsingStopped(UpnpBrowserService browserService) {
			if(mBrowserService != null) {
				if(currentTask != null) {
					currentTask.onBrowsingStopped();
				}
				
				mBrowserService = null;
			}
		}
		
	};
	
	/**
	 * Device additions and removals reported here are ignored.
	 */
	public UpnpDeviceObserver browserNotification = new UpnpDeviceObserver() {
		public void DeviceAdded(UpnpDevice device) {
		}

		public void DeviceRemoved(UpnpDevice device) {
		}
	};
}
