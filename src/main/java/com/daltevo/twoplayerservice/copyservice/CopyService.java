/*
 * Runs an Android service that accepts download, pause, play and cancel commands and hands them to
 * one background CopyTask. It also mirrors the DownloadTasks state into system notifications.
 * Start intents and bound observers both pass through createCopyTask. That method takes a lifetime
 * count, replaces the DownloadTasks and binds NetCasterService, whose network status and
 * ContentDirectory device events are then forwarded to the task. The service stops itself when
 * lockCount drops to zero. The notification listener keeps one throttled NotificationInfo per
 * task, plus a group summary when grouping applies, and promotes the running task's notification
 * to foreground.
 */
package com.daltevo.twoplayerservice.copyservice;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.MediaItemList;
import com.daltevo.media.MimeTypeList;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.netcaster.R;
import com.daltevo.smb.SmbPath;
import com.daltevo.twoplayerservice.ClientDeviceInfo;
import com.daltevo.twoplayerservice.CopyItem;
import com.daltevo.twoplayerservice.DownloadTasks;
import com.daltevo.twoplayerservice.INetCasterService;
import com.daltevo.twoplayerservice.INetworkStatusObserver;
import com.daltevo.twoplayerservice.IUpnpDeviceSubscriptionCallback;
import com.daltevo.twoplayerservice.NetCasterService;
import com.daltevo.twoplayerservice.NetcasterNotificatonChannels;
import com.daltevo.twoplayerservice.NetworkWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The service is its own CopyTask.CopyTaskListener: createCopyTask passes this, so the task's
 * Wi-Fi, CPU and completion callbacks land on the service methods below.
 */
public class CopyService extends Service implements CopyTask.CopyTaskListener {


    public static final String HELLO_ACTION = "com.daltevo.HELLO";
    public static final String SYNC_ACTION = "SYNC";
    public static final String DOWNLOAD_ACTION = "com.daltevo.DOWNLOAD";
    public static final String ONLY_WHEN_PLUGGED_IN_EXTRA = "com.daltevo.daltevo2.onlywhenpluggedin";
    private static final String DOWNLOAD_TASK_EXTRA = "com.daltevo.netcaster.DOWNLOAD";
    public static final String CANCEL_DOWNLOAD_COMMAND = "CANCEL_DOWNLOAD";
    private static final String CANCEL_TASK_ACTION = "com.daltevo.netcaster.CANCEL_TASK";
    private static final String PAUSE_TASK_ACTION = "com.daltevo.netcaster.PAUSE_TASK";
    private static final String PLAY_TASK_ACTION = "com.daltevo.netcaster.PLAY_TASK";
    private static final boolean DISABLE_GROUP_SUMMARIES = false;
    private static final String GROUP_KEY_DOWNLOAD_TASKS = "com.daltevo.netcaster.DOWNLOADS";
    private static final String GROUP_KEY_COMPLETED_TASKS = "com.daltevo.netcaster.COMPLETED";
    /**
     * ACTIVE_TASKS_NOTIFICATION_ID is used both as the map key and as the posted id of the group
     * summary notification.
     */
    static final int ACTIVE_TASKS_NOTIFICATION_ID = 17998;
    static final int COMPLETED_TASKS_NOTIFICATION_ID = 17999;
    static final int FIRST_TASK_NOTIFICATION_ID = 18000;
    static final int LAST_TASK_NOTIFICTAION_ID = 20000;
    /**
     * Evaluates to 2000; task notification ids are shifted by multiples of this, so running,
     * queued and finished tasks land in separate blocks.
     */
    static final int NUMBER_OF_TASK_NOTIFICATION_IDS = LAST_TASK_NOTIFICTAION_ID - FIRST_TASK_NOTIFICATION_ID;
    /**
     * Guards copyTask creation and clearing, the two lock counters and lockCount; it is shared
     * with the binder and listener code.
     */
    final Object syncLock = new Object();
    private static MimeTypeList mimeTypeList;

    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock cpuLock;
    private WifiManager wifiManager;
    /**
     * Number of current holders of the Wi-Fi lock; only the transitions 0→1 and 1→0 touch the real
     * lock.
     */
    private int wifiLockCount;
    /**
     * Number of current holders of the CPU wake lock, including one held on behalf of an acquired
     * Wi-Fi lock.
     */
    private int cpuLockCount;
    private int mDeviceSubscriptionHandle;
    private INetCasterService mUpnpService;
    /**
     * Guarded by its own monitor rather than syncLock, because the UPnP device callbacks that fill
     * it run on binder threads.
     */
    private ArrayList<ClientDeviceInfo> mConnectedDevices = new ArrayList<>();
    Handler handler = new Handler();
    int mNetworkStatusObserverHandle;
    /**
     * Volatile because it is written and read from different threads; isScanComplete reads it
     * without a lock.
     */
    private volatile boolean mIsScanComplete;
    /**
     * Last flags from onNetworkStatusChanged; written on a binder thread, hence volatile.
     */
    private volatile int mNetworkStatus;
    private DownloadTasks downloadTasks;

    @Override
    public void incrementWifiLock() {
        synchronized (syncLock) {
            wifiLockCount++;
            if (wifiLockCount == 1) {
                incrementCpuLock();
                wifiLock = getWifiLock();
            }
        }
    }

    @Override
    public void decrementWifiLock() {
        synchronized (syncLock) {
            --wifiLockCount;
            if (wifiLockCount == 0) {
                if (wifiLock != null) {
                    wifiLock.release();
                    wifiLock = null;
                    decrementCpuLock();
                }
            }
        }
    }

    /**
     * Used on destroy to drop the Wi-Fi lock no matter how many holders remain. It forces the
     * count to 0 and returns the single CPU count held for Wi-Fi.
     */
    private void closeWifiLock() {
        synchronized (syncLock) {
            if (wifiLock != null) {
                wifiLockCount = 0;
                wifiLock.release();
                wifiLock = null;
                decrementCpuLock();
            }
        }
    }

    @Override
    public void incrementCpuLock() {
        synchronized (syncLock) {
            cpuLockCount++;
            if (cpuLockCount == 1) {
                cpuLock = getWakeLock();
            }
        }
    }

    @Override
    public void decrementCpuLock() {
        synchronized (syncLock) {
            --cpuLockCount;
            if (cpuLockCount == 0) {
                cpuLock.release();
                cpuLock = null;
            }
        }
    }

    /**
     * Plain holder for a media type, path, mime type and artwork URI; the no-argument constructor
     * leaves every field at its default.
     */
    private static class ScanRequest {
        public int mediaItemType;
        public String path;
        public String mimeType;
        public String artworkUri;

        public ScanRequest(int type, String path, String mimeType, String artworkUri) {
            this.mediaItemType = type;
            this.path = path;
            this.mimeType = mimeType;
            this.artworkUri = artworkUri;
        }

        public ScanRequest() {

        }
    }

    boolean completionNotificationOutstanding;

    /**
     * The single current task, or null when none runs; it is created under syncLock in
     * createCopyTask and cleared when its thread completes or stopThread runs.
     */
    CopyTask copyTask;
    /**
     * Turns DownloadTasks events into notifications, one NotificationInfo per task keyed by task
     * id, plus an optional summary keyed by ACTIVE_TASKS_NOTIFICATION_ID.
     */
    private DownloadTasks.Listener downloadTaskListener = new DownloadTasks.Listener() {
        // Records which layout the current notifications were built for. Event handlers compare it
        // with shouldUseGroup and rebuild everything when it flips.
        private boolean usingGroupSummary;

        @Override
        public void onDownloadTasksChanged(DownloadTasks downloadTasks) {

        }

        @Override
        public void onDownloadTasksAttached(DownloadTasks downloadTasks) {
            // Grouping is decided once per attach, and the rest of the rebuild depends on this
            // value.
            usingGroupSummary = shouldUseGroup(downloadTasks);
            NotificationManagerCompat nm = NotificationManagerCompat.from(getContext());
            // A shallow copy of the old map, so notification ids that are not recreated can be
            // cancelled after the rebuild.
            HashMap<Integer, NotificationInfo> oldInfos = (HashMap<Integer, NotificationInfo>) existingNotifications.clone();

            // Closing each old entry cancels its visible notification and any pending delayed
            // update before new entries replace it.
            for (Integer notificationId : existingNotifications.keySet()) {
                NotificationInfo info = existingNotifications.get(notificationId);
                info.close();
            }
            existingNotifications.clear();
            // With no active and no finished tasks nothing is posted, and the loop below cancels
            // every old id.
            if(downloadTasks.getActiveTasks().size() != 0 || downloadTasks.getFinishedTasks().size() != 0) {
                for (DownloadTaskStatus taskStatus : downloadTasks.getActiveTasks()) {
                    addActiveTaskNotification(nm, taskStatus);
                }
                for (DownloadTaskStatus taskStatus : downloadTasks.getFinishedTasks()) {
                    addCompletedTaskNotification(nm, taskStatus);
                }
                // The summary exists only in group mode; its delete intent uses task id -1 and it
                // has no RemoteViews.
                if (usingGroupSummary) {
                    Notification notification;
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), NetcasterNotificatonChannels.DOWNLOAD_MANAGER_NOTIFICATION_CHANNEL)
                            .setSmallIcon(R.drawable.ics_download)
                            .setGroupSummary(true)
                            .setSortKey("0")
                            .setAutoCancel(false)
                            .setGroup(GROUP_KEY_DOWNLOAD_TASKS)
                            .setShowWhen(false).setContentText("Two new messages").setContentIntent(makeDownloadManagerIntent())
                            .setDeleteIntent(makeCancelIntent(-1));

                    NotificationInfo info = new NotificationInfo(nm, ACTIVE_TASKS_NOTIFICATION_ID, builder, null, ACTIVE_TASKS_NOTIFICATION_ID);
                    existingNotifications.put(ACTIVE_TASKS_NOTIFICATION_ID, info);
                    // Fills the title, count text and inbox lines before the first post.
                    updateSummaryNotificaton(downloadTasks, builder);

                    // Passes paused=false, so the summary offers a pause action when any task is
                    // active, plus a cancel action for id -1.
                    addDownloadActions(builder, downloadTasks.getActiveTasks().size() != 0, false, -1);
                    notification = builder.build();
                    // A null status means the summary never becomes the foreground notification in
                    // updateNotificationInner.
                    info.updateNotification(null);
                }
            }
// remove old notifications.
            for(Integer key : oldInfos.keySet()) {
                // Ids that were rebuilt are left alone because their new entries already reposted
                // them; the others are cancelled directly through the manager.
                if(!existingNotifications.containsKey(key)) {
                    nm.cancel(oldInfos.get(key).notificationId);
                }
                oldInfos.get(key).close();
            }
        }

        private void clearAllNotifications() {
            for (Integer notificationId : existingNotifications.keySet()) {
                NotificationInfo info = existingNotifications.get(notificationId);
                info.cancel();
                info.close();
            }
            existingNotifications.clear();
        }

        private void addCompletedTaskNotification(NotificationManagerCompat nm, DownloadTaskStatus taskStatus) {
            addTaskNotification(nm, taskStatus, false);
        }

        // True only above API 24 and with more than one task in total. Example: 1 active + 1
        // finished = 2 > 1 gives grouping; a single task is shown on its own.
        private boolean shouldUseGroup(DownloadTasks downloadTasks) {
            return !DISABLE_GROUP_SUMMARIES &&
                    ((Build.VERSION.SDK_INT > 24) &&
                            downloadTasks.getActiveTasks().size() + downloadTasks.getFinishedTasks().size() > 1);
        }

        private void addActiveTaskNotification(NotificationManagerCompat nm, DownloadTaskStatus taskStatus) {
            addTaskNotification(nm, taskStatus, true);
        }

        // Keyed by the raw task id or the summary id, not by the shifted posted id, which is kept
        // inside each NotificationInfo.
        private HashMap<Integer, NotificationInfo> existingNotifications = new HashMap<>();

        @Override
        public void onTaskStatusChanged(DownloadTasks downloadTasks, long id, DownloadTaskStatus taskStatus) {
            NotificationInfo info = existingNotifications.get((int) id);
            boolean taskIsActive = false;
            for (int x = 0; x < downloadTasks.getActiveTasks().size(); x++) {
                if (downloadTasks.getActiveTasks().get(x).getId() == taskStatus.getId()) {
                    taskIsActive = true;
                    break;
                }
            }
            updateTaskStatus(info, taskStatus, taskIsActive);
            info.updateNotification(taskStatus);
            updateSummaryInfo(downloadTasks);
        }

        @Override
        public void onPauseChanged(DownloadTasks downloadTasks, DownloadTaskStatus taskStatus) {
            // A pause toggle is handled exactly like any other status change of that task.
            onTaskStatusChanged(downloadTasks, taskStatus.getId(), taskStatus);
        }

        private void addTaskNotification(NotificationManagerCompat nm, DownloadTaskStatus taskStatus, boolean activeTask) {
            // Task ids are longs, but notification ids and map keys are ints, so larger ids are
            // rejected.
            if (taskStatus.getId() > Integer.MAX_VALUE) {
                throw new RuntimeException("Oops. ID out of range.");
            }
            int notificationId;
            // Example with blocks of 2000: task 5 running gets id 5, queued gets 2005, finished
            // gets 4005, while the map key stays 5.
            int originalId = (int) taskStatus.getId();
            // completed tasks and idle active tasks are offset into separate id ranges
            notificationId = (!activeTask ? originalId + 2 * NUMBER_OF_TASK_NOTIFICATION_IDS
                    : !taskStatus.isRunning() ? originalId + NUMBER_OF_TASK_NOTIFICATION_IDS : originalId);
            boolean usePausedActionButton = taskStatus.isPaused();
            String sortKey = getSortKey(taskStatus, activeTask);
// show copy status


            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), NetcasterNotificatonChannels.DOWNLOAD_MANAGER_NOTIFICATION_CHANNEL)
                    .setSmallIcon(R.drawable.ics_download)
                    .setWhen(taskStatus.getTimeStamp())
                    .setSortKey(sortKey)
                    .setGroup(GROUP_KEY_DOWNLOAD_TASKS)
                    .setGroupSummary(false)
                    .setContentIntent(makeDownloadManagerIntent())
                    .setAutoCancel(false);
            // Swiping the notification away sends a cancel command for this task.
            builder.setDeleteIntent(makeCancelIntent(originalId));

            RemoteViews remoteViews;
            int contentView = R.layout.notification_download_task;
            // Without a group summary the custom view gets the system decoration and the
            // borderless layout instead of the bordered one.
            if(!usingGroupSummary) {
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                contentView = R.layout.notification_download_task_no_borders;
            }

            remoteViews = new RemoteViews(getPackageName(), contentView);
            builder.setCustomContentView(remoteViews);

            // Every PendingIntent carries the task URI. Request code 0 is shared, but intents for
            // different tasks stay distinct because their data differs. Pause and play are both
            // wired, and updateTaskStatus decides which one is visible.
            PendingIntent pauseIntent = makePauseIntent(originalId, false);
            remoteViews.setOnClickPendingIntent(R.id.notification_pause_button, pauseIntent);
            PendingIntent playIntent = makePlayIntent(originalId, true);
            remoteViews.setOnClickPendingIntent(R.id.notification_play_button, playIntent);
            PendingIntent cancelIntent = makeCancelIntent(originalId);
            remoteViews.setOnClickPendingIntent(R.id.notification_cancel_button, cancelIntent);

            // Stored under the raw task id, so removeNotification and onTaskStatusChanged can find
            // it by task id whatever posted id it uses.
            NotificationInfo info = new NotificationInfo(nm, originalId, builder, remoteViews, notificationId);
            existingNotifications.put(originalId, info);
            updateTaskStatus(info, taskStatus, activeTask);
            // The constructor has just set lastModifiedTime, so this first post is deferred by
            // about 1500 ms through the throttle.
            info.updateNotification(taskStatus);
        }

        private void updateTaskStatus(NotificationInfo info, DownloadTaskStatus taskStatus, boolean activeTask) {
            // Only fills the builder and the RemoteViews; the caller must still call
            // updateNotification to post the change.
            NotificationCompat.Builder builder = info.builder;
            long taskId = taskStatus.getId();
            RemoteViews remoteViews = info.remoteViews;
            // The collapsed title is cut to 10 characters by limitText, while the custom view gets
            // the full title through the format string.
            builder.setContentTitle(limitText(taskStatus.getTitle()));
            builder.setContentText(taskStatus.getStatusMessage());

            remoteViews.setTextViewText(R.id.notification_title, String.format(getContext().getString(R.string.downloading_item_status), taskStatus.getTitle()));
            remoteViews.setTextViewText(R.id.notification_status, taskStatus.getStatusMessage());
            // Active tasks show either pause or play depending on the paused state, together with
            // a progress bar out of 100; finished tasks show only the completion text.
            if (activeTask) {
                if(taskStatus.isPaused()) {
                    remoteViews.setViewVisibility(R.id.notification_pause_button, View.GONE);
                    remoteViews.setViewVisibility(R.id.notification_play_button, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.notification_pause_button, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.notification_play_button, View.GONE);
                }
                remoteViews.setViewVisibility(R.id.notification_progress, View.VISIBLE);
                remoteViews.setProgressBar(R.id.notification_progress, 100, taskStatus.getProgress(), false);
                remoteViews.setViewVisibility(R.id.notification_status, View.VISIBLE);
                remoteViews.setTextViewText(R.id.notification_status, taskStatus.getStatusMessage());
                remoteViews.setViewVisibility(R.id.notification_completion_status, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.notification_pause_button, View.GONE);
                remoteViews.setViewVisibility(R.id.notification_play_button, View.GONE);
                // INVISIBLE, not GONE, so the progress bar keeps its space in the layout.
                remoteViews.setViewVisibility(R.id.notification_progress, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.notification_completion_status, View.VISIBLE);
                remoteViews.setTextViewText(R.id.notification_completion_status, taskStatus.getStatusMessage());
                remoteViews.setViewVisibility(R.id.notification_status, View.GONE);
            }
        }

        @Override
        public void onTaskAdded(DownloadTasks downloadTasks, DownloadTaskStatus taskStatus) {
            if(usingGroupSummary != shouldUseGroup(downloadTasks)) {
                recreateAllNotifications();
            } else {
                NotificationManagerCompat nm = NotificationManagerCompat.from(getContext());
                long taskId = taskStatus.getId();
                addActiveTaskNotification(nm, taskStatus);
                updateSummaryInfo(downloadTasks);
            }
        }

        // Cancels and closes every entry, summary included, then empties the map.
        private void destroyAllNotifications() {
            for(Integer taskId : existingNotifications.keySet()) {
                NotificationInfo info = existingNotifications.get(taskId);
                info.cancel();
                info.close();
            }
            existingNotifications.clear();
        }

        // Rebuilds from the service's current downloadTasks field rather than from any event
        // argument.
        private void recreateAllNotifications() {
            destroyAllNotifications();
            onDownloadTasksAttached(downloadTasks);
        }

        @Override
        public void onTaskCompleted(DownloadTasks downloadTasks, DownloadTaskStatus taskStatus) {
            recreateNotificaton(downloadTasks, taskStatus);
        }

        // Removes the entry under the task id and rebuilds it with its current activity, which
        // moves it to a new id block. Example: task 7 finishing moves from posted id 7 to 4007.
        private void recreateNotificaton(DownloadTasks downloadTasks, DownloadTaskStatus taskStatus) {
            long taskId = taskStatus.getId();
            removeNotification((int) taskId);
            addTaskNotification(NotificationManagerCompat.from(getContext()), taskStatus, isActiveTask(downloadTasks, taskStatus));
        }

        private boolean isActiveTask(DownloadTasks downloadTasks, DownloadTaskStatus taskStatus) {
            for (int x = 0; x < downloadTasks.getActiveTasks().size(); x++) {
                if (downloadTasks.getActiveTasks().get(x).getId() == taskStatus.getId()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onTaskErrorListChanged(DownloadTasks downloadTasks, long id, ArrayList<DownloadError> errors) {

        }

        @Override
        public void onTaskRemoved(DownloadTasks downloadTasks, boolean removed, DownloadTaskStatus taskStatus) {
            if(usingGroupSummary != shouldUseGroup(downloadTasks)) {
                recreateAllNotifications();
            } else {
                long taskId = taskStatus.getId();
                removeNotification((int) taskId);
                if(downloadTasks.getActiveTasks().size() == 0 && downloadTasks.getFinishedTasks().size() == 0) {
                    removeNotification(ACTIVE_TASKS_NOTIFICATION_ID);
                } else {
                    updateSummaryInfo(downloadTasks);
                }
            }
        }

        // Looks up by map key; an unknown id is ignored.
        private void removeNotification(int notificationId) {
            NotificationInfo info = existingNotifications.get(notificationId);
            if(info != null) {
                info.cancel();
                info.close();
                existingNotifications.remove(notificationId);
            }
        }

        @Override
        public void onRunningTaskChanged(DownloadTasks downloadTasks, DownloadTaskStatus oldTask, DownloadTaskStatus newTask) {
            if(usingGroupSummary) {
                if (oldTask != null) {
                    recreateNotificaton(downloadTasks, oldTask);
                }
                if (newTask != null) {
                    recreateNotificaton(downloadTasks, newTask);
                }
            }
            updateSummaryInfo(downloadTasks);
        }

        private void updateSortOrder(DownloadTaskStatus taskStatus) {
            // Refreshes the sort key as for an active task and reposts through the throttle; tasks
            // without an entry are skipped.
            int id = (int) taskStatus.getId();
            NotificationInfo info = existingNotifications.get(id);
            if(info != null) {
                info.builder.setSortKey(getSortKey(taskStatus, true));
                info.updateNotification(taskStatus);
            }
        }

        // Does nothing when no summary entry exists, as in non-group mode.
        private void updateSummaryInfo(DownloadTasks downloadTasks) {
            NotificationInfo info = existingNotifications.get(ACTIVE_TASKS_NOTIFICATION_ID);
            if (info != null) {
                updateSummaryNotificaton(downloadTasks, info.builder);
                info.updateNotification(null);
            }
        }

    };
    /**
     * Forwards every listener call to the enclosing service; on completion it clears copyTask,
     * unbinds and releases the lifetime count.
     */
    private CopyTask.CopyTaskListener copyTaskListener = new CopyTask.CopyTaskListener() {
        @Override
        public Context getApplicationContext() {
            return CopyService.this.getApplicationContext();
        }

        @Override
        public void incrementWifiLock() {
            CopyService.this.incrementWifiLock();
        }

        @Override
        public void decrementWifiLock() {
            CopyService.this.decrementWifiLock();
        }

        @Override
        public void incrementCpuLock() {
            CopyService.this.incrementCpuLock();
        }

        @Override
        public void decrementCpuLock() {
            CopyService.this.decrementCpuLock();
        }

        @Override
        public void onCopyThreadComplete() {
            copyTask = null;
            unbindFromBrowserService();
            unlockService();
        }
    };

    /**
     * Binder interface for clients. Adding an observer creates the task if needed and starts its
     * thread.
     */
    private ICopyService.Stub serviceImplementation = new ICopyService.Stub() {

        @Override
        public long addCopyServiceObserver(ICopyServiceObserver observer) {
            CopyTask task;
            // The task is captured into a local under syncLock, so the calls below use the same
            // instance even if copyTask is cleared meanwhile.
            synchronized (syncLock) {
                createCopyTask();
                task = copyTask;
            }
            long result = task.addObserver(observer);
            task.startThread();
            return result;
        }

        @Override
        public void removeCopyServiceObserver(long handle) {
            if (copyTask != null) {
                copyTask.removeObserver(handle);
            }
        }

    };

    @Override
    public void onCopyThreadComplete() {
        synchronized (syncLock) {
            copyTask = null;
        }
        unbindFromBrowserService();
        unlockService();
    }

    /**
     * Does nothing while a task exists. Otherwise it takes a lifetime count, creates the task,
     * swaps in a fresh DownloadTasks and binds to NetCasterService.
     */
    private void createCopyTask() {
        synchronized (syncLock) {
            if (copyTask == null) {
                lockService();
                copyTask = new CopyTask(this, this.handler);

                try {
                    // The previous DownloadTasks is detached so its events no longer reach the
                    // shared notification listener.
                    if(downloadTasks != null) {
                        downloadTasks.removeListener(downloadTaskListener);
                    }
                    downloadTasks = new DownloadTasks(serviceImplementation);
                    downloadTasks.addListener(downloadTaskListener);
                } catch (RemoteException e) {

                }
                // The binding supplies network status and device lists to the new task once
                // onServiceConnected runs.
                bindToBrowserService();
            }

        }
    }

    /**
     * Cancels a running task and undoes everything createCopyTask set up: the binding and the
     * lifetime count.
     */
    private void stopThread() {
        if (copyTask != null) {
            copyTask.cancel();
            copyTask = null;
            unbindFromBrowserService();
            unlockService();
        }
    }

    /**
     * Builds a DownloadRequest labelled with the source device name and sends it to the service as
     * a DOWNLOAD_ACTION start intent. It throws when a UPnP device is not known to
     * DataModelFragment.
     */
    public static void downloadMediaItem(Context context, MediaItem mediaItem) throws Exception {
        DownloadRequest copyItem;
        if(mediaItem.isSmbDevice()) {
            SmbPath smbPath = SmbPath.parse(mediaItem.getNodeID());
            // Forms a UNC-style server prefix. Example: server name nas gives the label \\nas\.
            String deviceName = "\\\\" + smbPath.getServerName() + "\\";
            copyItem = new DownloadRequest(mediaItem, deviceName);

        } else {
            DataModelFragment df = DataModelFragment.getInstance(context);
            // Non-SMB items are looked up as ContentDirectory devices by their device id, and the
            // device's friendly name is used as the label.
            ClientDeviceInfo cd = df.getContentDirectoryDeviceInfo(mediaItem.getDeviceID());
            if(cd == null) {
                throw new Exception(context.getString(R.string.device_not_found_error));
            }
            copyItem = new DownloadRequest(mediaItem, cd.getFriendlyName());
        }
        Intent intent = new Intent(context, CopyService.class);
        intent.setAction(DOWNLOAD_ACTION);
        intent.putExtra(DOWNLOAD_TASK_EXTRA, copyItem);
        context.startService(intent);
    }

    public static void hello(Context context) {
        Intent intent = new Intent(context, CopyService.class);
        intent.setAction(HELLO_ACTION);
        context.startService(intent);
    }

    /**
     * Cuts titles longer than 10 characters. Example: a 13-character title becomes its first 10
     * characters followed by "...".
     */
    private String limitText(String str) {
        if(str.length() > 10) {
            return str.substring(0, 10) + "...";
        }
        return str;
    }

    /**
     * One CopyItem per media item, in list order; an empty list gives an empty array.
     */
    private static CopyItem[] makeCopyList(MediaItemList mediaItems) {
        CopyItem[] result = new CopyItem[mediaItems.size()];
        for (int x = 0; x < mediaItems.size(); x++) {
            result[x] = new CopyItem(mediaItems.get(x));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before getWifiLock can create a lock.
        wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onDestroy() {
        stopThread();
        unbindFromBrowserService();
        closeWifiLock();
        super.onDestroy();
    }

    /**
     * Detaches from the previous service, then registers with the new one. A handle of 0 means
     * nothing is registered.
     */
    private void setUpnpService(INetCasterService service) {
        if (mUpnpService != null) {
            if (mNetworkStatusObserverHandle != 0) {
                // Failures of the old remote side are ignored so the detach still completes and
                // the handles are reset.
                try {
                    mUpnpService.removeNetworkStatusObserver(mNetworkStatusObserverHandle);
                } catch (RemoteException e) {
                }
                mNetworkStatusObserverHandle = 0;
            }
            if (mDeviceSubscriptionHandle != 0) {
                try {
                    mUpnpService.unsubscribeFromUpnpNotification(mDeviceSubscriptionHandle);
                } catch (RemoteException e) {
                }
                mDeviceSubscriptionHandle = 0;
            }
        }
        mUpnpService = service;
        if (mUpnpService != null) {
            try {
                mNetworkStatusObserverHandle = mUpnpService.addNetworkStatusObserver(mNetworkStatusObserver);
                // Subscribes only to ContentDirectory:1 devices; the callbacks fill
                // mConnectedDevices.
                mDeviceSubscriptionHandle = mUpnpService.subscribeToUpnpNotification("urn:schemas-upnp-org:service:ContentDirectory:1", mDeviceSubscription);
            } catch (RemoteException e) {
                Log.error("Error setting up UPNP service.", e);
                // Without a working UPnP service the copy service stops itself.
                mUpnpService = null;
                stopSelf();

            }
        }
    }

    private ServiceConnection mTwoplayerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The remote side is gone, so the handles are reset without calling it. The binding
            // itself stays registered until unbindFromBrowserService.
            mNetworkStatusObserverHandle = 0;
            mDeviceSubscriptionHandle = 0;
            mUpnpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder and registers the observers immediately.
            setUpnpService(INetCasterService.Stub.asInterface(service));
        }
    };

    /**
     * True from a successful bindService until unbindFromBrowserService, so binding happens at
     * most once at a time.
     */
    boolean mDalteVoServiceConnected;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lockService();
        if (intent != null) {
            String action = intent.getAction();
            // Lets the DownloadRequest parcelable be unmarshalled with this app's class loader.
            intent.setExtrasClassLoader(CopyService.class.getClassLoader());
            // HELLO is checked separately; it matches none of the later actions, so the else-if
            // chain that follows does not run for it.
            if (HELLO_ACTION.equals(action)) {
                queueCopyCommand(new CopyTask.HelloRequest());
            }
            if (DOWNLOAD_ACTION.equals(action)) {
                queueCopyCommand((DownloadRequest) intent.getParcelableExtra(DOWNLOAD_TASK_EXTRA));
            } else if (PAUSE_TASK_ACTION.equals(action)) {
                // Pause, play and cancel carry the task id in the intent data URI built by
                // makeTaskUri.
                long taskId = getTaskIdFromUri(intent.getData());
                queueCopyCommand(new CopyTask.PauseRequest(taskId, true));
            } else if (PLAY_TASK_ACTION.equals(action)) {
                long taskId = getTaskIdFromUri(intent.getData());
                queueCopyCommand(new CopyTask.PauseRequest(taskId, false));
            } else if (CANCEL_TASK_ACTION.equals(action)) {
                long taskId = getTaskIdFromUri(intent.getData());
                queueCopyCommand(new CopyTask.CancelRequest(taskId));
            }
        }
        unlockService();
        return START_STICKY;
    }

    /**
     * Ensures a task exists, queues the command and makes sure its thread is running.
     */
    private void queueCopyCommand(CopyTask.Command command) {
        createCopyTask();
        copyTask.addCommand(command);
        copyTask.startThread();
    }

    /**
     * Each start command, each bind and the existing task hold one count; the service runs while
     * any is held.
     */
    private void lockService() {
        synchronized (syncLock) {
            ++lockCount;
        }
    }

    private void unlockService() {
        // Decrements under the lock but calls stopSelf outside it. Example: one bound client plus
        // one task give 2; unbinding leaves 1, and task completion reaches 0 and stops the
        // service.
        int count;
        synchronized (syncLock) {
            count = lockCount - 1;
            if (count < 0) {
                // A negative count means more unlocks than locks, and it is reported by throwing
                // instead of stopping.
                throw new RuntimeException("lock count blown.");
            }
            lockCount = count;
        }
        if (count == 0) {
            stopSelf();
        }
    }

    int lockCount;

    @Override
    public IBinder onBind(Intent intent) {
        lockService();
        return serviceImplementation;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        unlockService();
        return super.onUnbind(intent);
    }

    private WifiManager.WifiLock getWifiLock() {
        // Reference counted and acquired once; decrementWifiLock or closeWifiLock releases it
        // once.
        WifiManager.WifiLock lock = wifiManager.createWifiLock("com.daltevo.netcaster:CopyService");
        lock.setReferenceCounted(true);
        lock.acquire();
        return lock;
    }

    private PowerManager.WakeLock getWakeLock() {
        // A partial wake lock keeps the CPU running with the screen off; it is acquired once and
        // released when cpuLockCount returns to zero.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock msWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.daltevo.netcaster:CopyService");
        msWakeLock.setReferenceCounted(true);
        msWakeLock.acquire();
        return msWakeLock;
    }

    private void bindToBrowserService() {
        // BIND_AUTO_CREATE starts NetCasterService if needed; BIND_WAIVE_PRIORITY keeps this
        // binding from raising that service's process priority.
        if (!mDalteVoServiceConnected) {
            Intent intent = NetCasterService.createIntent(this);
            mDalteVoServiceConnected = bindService(intent, mTwoplayerServiceConnection, Context.BIND_WAIVE_PRIORITY | Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Linear search by device id under the list's monitor; it returns null when no match is found.
     */
    public ClientDeviceInfo getDeviceInfo(String storageDeviceId) {
        synchronized (mConnectedDevices) {
            for (ClientDeviceInfo info : mConnectedDevices) {
                if (info.getDeviceId().equals(storageDeviceId)) {
                    return info;
                }
            }
            return null;
        }
    }

    /**
     * Keeps mConnectedDevices in step with ContentDirectory devices and pushes the whole list to
     * the current task after each change.
     */
    private IUpnpDeviceSubscriptionCallback mDeviceSubscription = new IUpnpDeviceSubscriptionCallback.Stub() {
        @Override
        public void onDeviceAdded(ClientDeviceInfo deviceInfo) throws RemoteException {
            synchronized (mConnectedDevices) {
                mConnectedDevices.add(deviceInfo);
                if (copyTask != null) {
                    copyTask.setConnectedDevices(mConnectedDevices);
                }
            }
        }

        @Override
        public void onDeviceRemoved(String deviceId) throws RemoteException {
            synchronized (mConnectedDevices) {
                // Removes every entry with the id. Stepping x back rechecks the same index,
                // because the elements after it shift down by one.
                for (int x = 0; x < mConnectedDevices.size(); x++) {
                    if (mConnectedDevices.get(x).getDeviceId().equals(deviceId)) {
                        mConnectedDevices.remove(x);
                        --x;
                    }
                }
                if (copyTask != null) {
                    copyTask.setConnectedDevices(mConnectedDevices);
                }
            }
        }
    };

    private INetworkStatusObserver mNetworkStatusObserver = new INetworkStatusObserver.Stub() {

        @Override
        public void onNetworkStatusChanged(String ip, int flags) throws RemoteException {
            mNetworkStatus = flags;
            if (copyTask != null) {
                copyTask.setNetworkStatus(mNetworkStatus);
            }
        }

        @Override
        public void onWebServerAddressChanged(String[] ips) throws RemoteException {
        }

        @Override
        public void onMediaServerStarted(boolean started) throws RemoteException {
        }
    };

    /**
     * Snapshot of the network flags and the known UPnP devices, used to decide whether an item's
     * source can be reached.
     */
    public static class NetworkStatus {
        int networkState;
        HashMap<String, ClientDeviceInfo> clientDevices = new HashMap<>();

        /**
         * Connected when any bit of NetworkWatcher.CONNECTED_FLAGS is set in the stored state.
         */
        public boolean isNetworkConnected() {
            return (networkState & NetworkWatcher.CONNECTED_FLAGS) != 0;
        }

        public void setNetworkState(int networkState) {
            this.networkState = networkState;
        }

        public HashMap<String, ClientDeviceInfo> getClientDevices() {
            return this.clientDevices;
        }

        public void setClientDevices(HashMap<String, ClientDeviceInfo> clientDevices) {
            this.clientDevices = clientDevices;
        }

        /**
         * Rebuilds the map keyed by device id; when ids repeat, the later entry wins.
         */
        public void setClientDevices(List<ClientDeviceInfo> list) {
            clientDevices = new HashMap<String, ClientDeviceInfo>();
            for (ClientDeviceInfo ci : list) {
                clientDevices.put(ci.getDeviceId(), ci);
            }
        }

        public void setNetworkStatus(int flags) {
            networkState = flags;
        }

        /**
         * UPnP items need their device in the map, SMB items are checked by the SMB provider, and
         * every other item counts as online.
         */
        public boolean isDeviceOnline(MediaItem item) {
            if(item.isUpnpDevice()) {
                return clientDevices.containsKey(item.getDeviceID());
            } else if(item.isSmbDevice()) {
                return SmbMediaItemProvider.isDeviceOnline(item);
            } else {
                return true;
            }
        }


    }

    public boolean isScanComplete() {
        return mIsScanComplete;
    }

    private void updateSummaryNotificaton(DownloadTasks downloadTasks,
                                          NotificationCompat.Builder builder) {
        ArrayList<DownloadTaskStatus> r;
        r = new ArrayList<>();
        r.addAll(downloadTasks.getActiveTasks());
        r.addAll(downloadTasks.getFinishedTasks());
        // Picks the plural-aware title from a string array for the task count.
        String message = Utility.formatCountString(getContext(), R.array.download_ordinal_title, r.size());
        builder.setContentText(message);
        builder.setContentTitle(getString(R.string.download));
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for(DownloadTaskStatus status : r) {
            SpannableStringBuilder line = new SpannableStringBuilder(limitText(status.getTitle()));
            line.setSpan(new StyleSpan(Typeface.BOLD), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            line.append(" ").append(String.valueOf(status.getStatusMessage()));
            inboxStyle.addLine(line);
        }
        inboxStyle.setSummaryText(message);
        builder.setStyle(inboxStyle);
    }

    /**
     * Running tasks sort first with "0". Queued tasks get "1-" and finished ones "2-", followed by
     * the negated timestamp as 16 hex digits. Example: timestamp 2000 gives …F830, which sorts
     * before …FC18 from 1000, so newer tasks come first.
     */
    private String getSortKey(DownloadTaskStatus taskStatus, boolean activeTask) {
        if(taskStatus.isRunning()) {
            return "0";
        } else {
            String s = String.format("%016X", -taskStatus.getTimeStamp());
            if(activeTask) {
                return "1-" + s;
            }
            return "2-" + s;
        }
    }

    /**
     * The pause or resume action is offered only while active tasks exist; cancel is always added.
     */
    private void addDownloadActions(NotificationCompat.Builder builder, boolean hasActiveTasks, boolean paused, long id) {
        if (hasActiveTasks) {
            if (paused) {
                builder.addAction(R.drawable.ic_play, getContext().getString(R.string.resume_downloads_action), makePauseIntent(id, paused));
            } else {
                builder.addAction(R.drawable.ic_pause, getContext().getString(R.string.pause_download_action), makePauseIntent(id, paused));
            }
        }
        builder.addAction(R.drawable.ic_clear_black_24dp, getContext().getString(R.string.cancel_download_action), makeCancelIntent(id));
    }

    /**
     * These three helpers send start intents that onStartCommand turns into pause, play and cancel
     * commands for one task id.
     */
    public static void pauseTask(Context context, long id) {
        Intent intent = new Intent(context, CopyService.class);
        intent.setData(makeTaskUri(id));
        intent.setAction(PAUSE_TASK_ACTION);
        context.startService(intent);
    }

    public static void playTask(Context context, long id) {
        Intent intent = new Intent(context, CopyService.class);
        intent.setData(makeTaskUri(id));
        intent.setAction(PLAY_TASK_ACTION);
        context.startService(intent);
    }

    public static void cancelTask(Context context, long id) {
        Intent intent = new Intent(context, CopyService.class);
        intent.setData(makeTaskUri(id));
        intent.setAction(CANCEL_TASK_ACTION);
        context.startService(intent);
    }

    /**
     * Pause and play intents differ in action, so both can exist for the same task URI without
     * replacing each other.
     */
    private PendingIntent makePauseIntent(long id, boolean paused) {
        Intent intent = new Intent(this, CopyService.class);
        intent.setData(makeTaskUri(id));
        intent.setAction(PAUSE_TASK_ACTION);
        return PendingIntent.getService(this, 0, intent, 0);
    }

    private PendingIntent makePlayIntent(long id, boolean paused) {
        Intent intent = new Intent(this, CopyService.class);
        intent.setData(makeTaskUri(id));
        intent.setAction(PLAY_TASK_ACTION);
        return PendingIntent.getService(this, 0, intent, 0);
    }

    private PendingIntent makeCancelIntent(long id) {
        Intent intent = new Intent(this, CopyService.class);
        intent.setData(makeTaskUri(id));
        intent.setAction(CANCEL_TASK_ACTION);
        return PendingIntent.getService(this, 0, intent, 0);
    }

    /**
     * Accepts only the scheme "uri", the fixed authority and exactly two path segments, and
     * returns the last segment as a long. A non-numeric segment throws NumberFormatException,
     * which is an IllegalArgumentException.
     */
    public static long getTaskIdFromUri(Uri uri) throws IllegalArgumentException {
        List<String> segments = uri.getPathSegments();
        if(!"uri".equals(uri.getScheme()) || !"netcaster.daltevo.com".equals(uri.getAuthority()) || uri.getPathSegments().size() != 2) {
            throw new IllegalArgumentException();
        }
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Builds the URI with path Download/<id>. Example: id 42 gives segments Download and 42, which
     * getTaskIdFromUri parses back to 42.
     */
    public static Uri makeTaskUri(long id) {
        return new Uri.Builder().scheme("uri").authority("netcaster.daltevo.com").appendPath("Download").appendPath(Long.toString(id)).build();
    }

    private PendingIntent makeDownloadManagerIntent() {
        Intent intent = new Intent(this, DownloadManagerActivity.class);
        // NEW_TASK is required when a service context starts an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    /**
     * The flag is cleared first, then the observers are removed while the binder is still
     * connected, and only then is the binding released.
     */
    private void unbindFromBrowserService() {
        if (mDalteVoServiceConnected) {
            mDalteVoServiceConnected = false;
            setUpnpService(null);
            unbindService(mTwoplayerServiceConnection);
        }
    }

    /**
     * Built lazily: the list is filled in a local before being stored, and later calls reuse the
     * stored list.
     */
    public static MimeTypeList getMimeTypeList() {
        if (mimeTypeList == null) {
            MimeTypeList temp = new MimeTypeList();
            temp.addAllTypes();
            mimeTypeList = temp;
        }
        return mimeTypeList;
    }

    Context getContext() {
        return this;
    }

    /**
     * Wraps one posted notification: its builder, custom views, posted id and foreground state,
     * plus throttling that limits posts to one per 1500 ms.
     */
    private class NotificationInfo {
        NotificationCompat.Builder builder;
        RemoteViews remoteViews;
        /**
         * True while this notification is the one passed to startForeground.
         */
        boolean isForegroundServiceNotification;
        private boolean visible;
        Runnable delayRunnable;
        private DownloadTaskStatus defferedTaskStatus;
        private int taksId;
        /**
         * Uptime of the last post, or of construction; the throttle measures against it.
         */
        long lastModifiedTime;
        private NotificationManagerCompat notificationManager;
        private int notificationId;

        NotificationInfo(NotificationManagerCompat notificationManager, int taskId, NotificationCompat.Builder builder, RemoteViews remoteViews, int notificationId) {
            this.notificationManager = notificationManager;
            this.builder = builder;
            this.taksId = taskId;
            this.notificationId = notificationId;
            this.remoteViews = remoteViews;
            lastModifiedTime = SystemClock.uptimeMillis();
        }

        /**
         * Within 1500 ms of the last post, the newest status is kept and one delayed runnable
         * posts it when the window ends. Example: last post at 1000, call at 1400, post at 2500.
         * Later calls in the window only replace the status.
         */
        void updateNotification(DownloadTaskStatus defferedTaskStatus) {
            long timeSinceLastModification = SystemClock.uptimeMillis() - this.lastModifiedTime;
            if(timeSinceLastModification < 1500) {
                this.defferedTaskStatus = defferedTaskStatus;
                if(delayRunnable == null) {
                    delayRunnable = new Runnable() {
                        @Override
                        public void run() {
                            delayRunnable = null;
                            updateNotificationInner(NotificationInfo.this.defferedTaskStatus);
                        }
                    };
                    handler.postDelayed(delayRunnable, 1500 - timeSinceLastModification);
                }
            } else {
                this.defferedTaskStatus = null;
                updateNotificationInner(defferedTaskStatus);
            }
        }

        /**
         * A running, unpaused task becomes foreground. A notification that was foreground but is
         * no longer active is first cancelled, which stops foreground, and is then reposted as a
         * normal notification.
         */
        private void updateNotificationInner(DownloadTaskStatus defferedTaskStatus) {
            Notification notification = builder.build();
            boolean activeTask = defferedTaskStatus != null && defferedTaskStatus.isRunning() && !defferedTaskStatus.isPaused();
            if(!activeTask && isForegroundServiceNotification) {
                cancel();
            }
            if(activeTask && !isForegroundServiceNotification) {
                isForegroundServiceNotification = true;
                // Foreground is tied to the service, so only the running task's notification takes
                // it.
                CopyService.this.startForeground(notificationId, notification);
            }
            notificationManager.notify(notificationId, notification);
            visible = true;
            lastModifiedTime = SystemClock.uptimeMillis();
        }

        /**
         * Drops any pending delayed post so it cannot bring the notification back, then removes it
         * if it is shown.
         */
        void cancel() {
            if(delayRunnable != null) {
                handler.removeCallbacks(delayRunnable);
                delayRunnable = null;
            }

            if(visible) {
                if(isForegroundServiceNotification) {
                    // Passing true also removes the foreground notification; the explicit cancel
                    // below covers the non-foreground case.
                    CopyService.this.stopForeground(true);
                    isForegroundServiceNotification = false;
                }
                notificationManager.cancel(notificationId);
                visible = false;
            }
        }

        /**
         * Cancels the notification and releases the manager reference.
         */
        public void close() {
            cancel();
            notificationManager = null;
        }
    }


}
