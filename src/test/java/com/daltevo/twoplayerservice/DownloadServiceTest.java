/*
 * Runs CopyService end to end against a live SMB share. It hosts the hub and local player
 * services, creates the app's data model, stores the credentials and a download folder, then binds
 * CopyService with an observer that records callbacks as strings and task ids. Requests go through
 * CopyService's static helpers, which only start intents that Robolectric records, and
 * deliverStartedIntents hands those intents to the service. Three scenarios share one method and
 * one list of added ids, so index 0, 1 and 2 name the album, the missing file and the video tasks
 * in turn.
 */
package com.daltevo.twoplayerservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.lifecycle.ObservableActivityDelegate;
import com.daltevo.media.DataModelFragment;
import com.daltevo.media.MediaItem;
import com.daltevo.media.providers.SmbMediaItemProvider;
import com.daltevo.netplayer.NetPlayerPreferences;
import com.daltevo.smb.SmbPasswordRegistry;
import com.daltevo.smb.SmbPath;
import com.daltevo.stubs.ShadowMediaScanner;
import com.daltevo.smb.SmbProvider;
import com.daltevo.twoplayerservice.copyservice.CopyService;
import com.daltevo.twoplayerservice.copyservice.DownloadError;
import com.daltevo.twoplayerservice.copyservice.DownloadTaskStatus;
import com.daltevo.twoplayerservice.copyservice.ICopyService;
import com.daltevo.twoplayerservice.copyservice.ICopyServiceObserver;
import com.solmezo.nbns.NetBiosClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads through CopyService as the app starts it, from the Samba share of .ci/samba.sh
 * (TPSMBTEST on 10.213.77.1, folder Music\Album of two files) into a chosen folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowCastContext.class, ShadowMediaScanner.class })
public class DownloadServiceTest {
    static {
        // Discovery traffic stays on this machine.
        System.setProperty(NetBiosClient.BROADCAST_ADDRESSES_PROPERTY, "10.213.77.255");
        System.setProperty("com.daltevo.upnp.ssdpAddress", "127.0.0.1");
        System.setProperty("com.daltevo.upnp.ssdpPort", "21900");
    }
    // Holds entries such as "completed 7" or "paused 7 true". Both lists are copy-on-write because
    // observer calls can arrive on service threads while waitFor reads them.
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Long> added = new CopyOnWriteArrayList<>();
    private ServiceController<CopyService> controller;
    private Application app;

    // Polls at most 12000 times with a 5 ms sleep, so roughly a minute plus looper time. A null
    // result means "not yet", which is why callers return true or null rather than false.
    private static <T> T waitFor(Callable<T> value) throws Exception {
        for (int i = 0; i < 12000; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) return result;
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    // Creates the service, takes its binder and registers that binder for this intent. Any later
    // bindService with the same intent from app code then receives this instance.
    private void host(Class<? extends Service> cls, Intent intent) {
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
    }

    /** Hands the intents the app started to the service, as Android would. */
    private void deliverStartedIntents() {
        Intent intent;
        // Drains every recorded start in order. Starts for other services are consumed and
        // dropped, so only CopyService receives commands.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(CopyService.class.getName()))
                controller.withIntent(intent).startCommand(0, 1);
    }

    @Test
    public void folderDownloadWithPauseAndAFailingItem() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host(NetCasterService.class, NetCasterService.createIntent(app));
        host(LocalPlayerService.class, LocalPlayerService.makeIntent(app));
        // The screen a download starts from holds the app's data model.
        ObservableActivityDelegate screen = new ObservableActivityDelegate();
        // The delegate must be created and attached before the data-model fragment is created on
        // it.
        screen.setCreated(true);
        screen.setAttached(true, app);
        DataModelFragment.createInstance(screen, false);

        SmbProvider.onNetworkConnected();
        SmbPath share = new SmbPath("TPSMBTEST", "media");
        UUID guid = SmbProvider.getCurrentInstance(app).getServerGuid(share);
        // The credentials are stored under the server's GUID, so the provider can open the share
        // without a login.
        SmbPasswordRegistry.getInstance(app).addPassword(
                new SmbPasswordRegistry.PasswordEntry(guid, new SmbPath("TPSMBTEST"), "smbtest", "Smb-Test-Pw1", "", true));
        File folder = new File(app.getCacheDir(), "downloads");
        folder.mkdirs();
        // Downloads land under the cache folder, where the test can check their sizes.
        new NetPlayerPreferences(app).setDownloadLocation(Uri.fromFile(folder));

        controller = Robolectric.buildService(CopyService.class).create();
        ICopyService copyService = ICopyService.Stub.asInterface(controller.get().onBind(new Intent(app, CopyService.class)));
        copyService.addCopyServiceObserver(new ICopyServiceObserver.Stub() {
            @Override public void onTaskAdded(DownloadTaskStatus task) { added.add(task.getId()); }
            @Override public void onAttach(DownloadTaskStatus[] active, DownloadTaskStatus[] finished) { events.add("attached"); }
            @Override public void onTaskStatusChanged(long id, int progress, String message) {}
            @Override public void onTaskCompleted(long id, long timeStamp) { events.add("completed " + id); }
            @Override public void onTaskRemoved(long id) {}
            @Override public void onTaskError(long id, DownloadError error) { events.add("error " + id); }
            @Override public void onRunningTaskChanged(long id) {}
            @Override public void onPauseChanged(long id, boolean paused) { events.add("paused " + id + " " + paused); }
        });

        // The device id is derived from the same GUID that the credentials are stored under.
        String deviceId = SmbMediaItemProvider.deviceIdFromUuid(guid);
        MediaItem album = new SmbMediaItemProvider(app, deviceId).getMediaItem(app, deviceId, "\\\\TPSMBTEST\\media\\Music\\Album", 0);
        // Waiting for onAttach first ensures that the observer is registered before any task is
        // added.
        waitFor(() -> events.contains("attached") ? true : null);
        // "Pause all" right behind the request: it lands before the folder is scanned.
        CopyService.downloadMediaItem(app, album);
        // The pause-all request is recorded right after the download, and both reach the service
        // in a single drain, in that order.
        CopyService.pauseTask(app, -1);
        deliverStartedIntents();
        // The first id that onTaskAdded reported belongs to the album.
        long albumTask = waitFor(() -> added.isEmpty() ? null : added.get(0));
        waitFor(() -> events.contains("paused " + albumTask + " true") ? true : null);
        CopyService.playTask(app, albumTask);
        deliverStartedIntents();
        waitFor(() -> events.contains("completed " + albumTask) ? true : null);
        // The files land under Music/smb, followed by the server, the share and the folder path.
        // The expected sizes, 200000 and 1000 bytes, are those of the two files on the share.
        File target = new File(folder, "Music/smb/TPSMBTEST/media/Music/Album");
        assertEquals(200000, new File(target, "01 First Track.mp3").length());
        assertEquals(1000, new File(target, "02 Second Track.mp3").length());

        // The share has no such file. The task is still added, as the second id, and it ends in
        // onTaskError instead of completing.
        MediaItem missing = new MediaItem(deviceId, "Missing", null, "\\\\TPSMBTEST\\media\\Music\\Album\\03 Missing.mp3", "object.item.audioItem.musicTrack");
        CopyService.downloadMediaItem(app, missing);
        deliverStartedIntents();
        long missingTask = waitFor(() -> added.size() < 2 ? null : added.get(1));
        waitFor(() -> events.contains("error " + missingTask) ? true : null);

        // Paused in the middle of a file, the copy goes on from where it stopped.
        MediaItem video = new MediaItem(deviceId, "long", null, "\\\\TPSMBTEST\\media\\Video\\long.mp4", "object.item.videoItem");
        CopyService.downloadMediaItem(app, video);
        deliverStartedIntents();
        long videoTask = waitFor(() -> added.size() < 3 ? null : added.get(2));
        // Waits until a non-empty file named $$$ exists anywhere under the folder, so that the
        // pause arrives after some bytes of the video have been written.
        waitFor(() -> { File copying = find(folder, "$$$"); return copying != null && copying.length() > 0 ? true : null; });
        CopyService.pauseTask(app, videoTask);
        deliverStartedIntents();
        // Completion is accepted as well, because a fast copy can finish before the pause reaches
        // the service.
        waitFor(() -> events.contains("paused " + videoTask + " true") || events.contains("completed " + videoTask) ? true : null);
        CopyService.playTask(app, videoTask);
        deliverStartedIntents();
        waitFor(() -> events.contains("completed " + videoTask) ? true : null);
        // The full 24000000 bytes after resuming show that the copy ended whole.
        assertEquals(24000000, find(folder, "long.mp4").length());
    }

    // Depth first, this returns the first file whose name matches exactly, or null when nothing
    // matches.
    private static File find(File folder, String name) {
        for (File f : folder.listFiles()) {
            File found = f.isDirectory() ? find(f, name) : f.getName().equals(name) ? f : null;
            if (found != null) return found;
        }
        return null;
    }
}
