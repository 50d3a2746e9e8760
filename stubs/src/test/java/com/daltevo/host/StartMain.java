/*
 * Stand-in for the device's launcher: starts MainActivity under Robolectric the way Android does
 * (launcher intent, with the app's services running on a phone on Wi-Fi whose LAN holds the UPnP
 * test hosts, and every stand-in of stubs/: Cast, Play store, media scanner, and the subtitle service
 * on loopback over the folder Subtitles of media.dir), keeps it running for start.seconds (default
 * 10), with the media of folder media.dir (default src/test/resources/media) in the media store,
 * prints the text on the screen and writes a screenshot to target/screenshot.png.
 * With -Dstart.open=TEXT it then taps the source of that name in the tree, as a user would.
 * README's start command runs it: mvn -B test -Dtest=StartMain
 */
package com.daltevo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltevo.cast.ShadowCastContext;
import com.daltevo.netplayer.MainActivity;
import com.daltevo.opensubs.standin.SubtitleServiceStandIn;
import com.daltevo.playstore.ShadowBillingClientBuilder;
import com.daltevo.stubs.MediaStoreStub;
import com.daltevo.stubs.ShadowMediaScanner;
import com.daltevo.xcontrols.TreeView;
import com.daltevo.xcontrols.TreeViewItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowCastContext.class, ShadowBillingClientBuilder.class, ShadowMediaScanner.class })
public class StartMain {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File media = new File(System.getProperty("media.dir", "src/test/resources/media"));
        MediaStoreStub.register(media);
        SubtitleServiceStandIn subtitles = new SubtitleServiceStandIn(new File(media, "Subtitles"));
        subtitles.start();
        System.setProperty("com.daltevo.opensubs.url", subtitles.getUrl());
        AndroidHost.answerSearches();
        AndroidHost.startServices(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        run(Long.getLong("start.seconds", 10));
        View root = activity.getWindow().getDecorView();
        String open = System.getProperty("start.open");
        if (open != null) {
            // a user's tap on a source in the tree, e.g. -Dstart.open="This device"
            TreeView tree = activity.findViewById(com.daltevo.netcaster.R.id.source_tree);
            tree.setSelectedItem(findItem(tree.getRootItem(), open));
            run(Long.getLong("start.seconds", 10));
        }
        System.out.println("=== screen of " + activity.getClass().getSimpleName() + " ===");
        printText(root, "");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screenshot.png ===");
    }

    private static void run(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static TreeViewItem findItem(TreeViewItem item, String text) {
        if (item == null || text.equals(item.getText())) return item;
        for (TreeViewItem child : item.getChildren()) {
            TreeViewItem found = findItem(child, text);
            if (found != null) return found;
        }
        return null;
    }

    private static void printItem(TreeViewItem item, String indent) {
        if (item == null) return;
        System.out.println(indent + item.getText());
        if (item.getIsExpanded()) for (TreeViewItem child : item.getChildren()) printItem(child, indent + "  ");
    }

    private static void printText(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof TreeView) printItem(((TreeView) view).getRootItem(), indent + "  ");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i), indent + "  ");
        }
    }
}
