/*
 * Tests the services behind a pushed wallpaper. A push handed to PushListenerService starts
 * WallpaperForegroundService, which downloads the image, sets it as the wallpaper, posts a
 * notification with actions, acks on the backend and stops itself. RestoreWallpaperService,
 * SaveWallpaperService and SetWallpaperHelper are driven the same way. Every test starts with
 * alice signed in and friends with bob. deliver plays the host's part: it calls onMessageReceived,
 * then builds and starts whatever service was started. Preferences written between steps change
 * how the next wallpaper is handled.
 */
package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dravabex.sylvain.pimpmywall.cropandset.CropAndSetWallpaperActivity;
import com.dravabex.sylvain.pimpmywall.manager.PreferencesManager;
import com.dravabex.sylvain.pimpmywall.service.SetWallpaperHelper;
import com.dravabex.sylvain.pimpmywall.service.push.PushListenerService;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.RestoreWallpaperService;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.SaveWallpaperService;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.WallpaperForegroundService;
import com.dravabex.sylvain.pimpmywall.utils.Constants;
import com.dravabex.sylvain.pimpmywall.utils.ImageSaver;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@Config(shadows = WallpaperTestSupport.DeviceWallpaperManager.class)
public class WallpaperServicesTest extends WallpaperTestSupport {

    static final String ALICE = "alice@mail.test", BOB = "bob@mail.test";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Alice's backend id, set before each test and used as the receiver of bob's sends and in the
     * ack query.
     */
    String aliceId;

    @Before
    public void aliceOnTheDeviceFriendOfBob() throws Exception {
        createUser(BOB, "bob");
        aliceId = createUser(ALICE, "alice");
        makeFriends(ALICE, BOB);
        logIn(ALICE);
    }

    /** Bob sends alice a wallpaper; returns the push the backend sends her for it. */
    Map<String, String> bobSends(String imageName) throws Exception {
        sendWall(BOB, aliceId, "hi", imageName);
        List<Map<String, String>> walls = wallpapersTo(aliceId);
        // The last entry for alice is the one just sent, so each call returns the push for its own
        // send.
        return walls.get(walls.size() - 1);
    }

    /** Plays the push service delivering the data; the host runs the service it starts (null if none). */
    WallpaperForegroundService deliver(Map<String, String> data) {
        // The push service decides from this data map alone whether to start the foreground
        // service.
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(new RemoteMessage("fcm", data));
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) hands the recorded intent over as start id 1. Null means the push was
        // dropped.
        return started == null ? null : Robolectric.buildService(WallpaperForegroundService.class, started).create().startCommand(0, 1).get();
    }

    Bitmap wallpaper() {
        // The system wallpaper bitmap, or null while nothing has been set in this test.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    boolean ackedOnBackend() throws Exception {
        // Bob's view of alice's history: the ack flag on its first entry tells whether her device
        // acked.
        return call("GET", "/_ah/api/wallpapers/v1/wallpapers/" + aliceId + "/page/null", BOB, null)
                .get("data").get("wallpaperList").get(0).get("ack").asBoolean();
    }

    @Test
    public void pushedWallpaperIsSetNotifiedAndAcked() throws Exception {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        Map<String, String> push = bobSends("blue-ocean");
        WallpaperForegroundService service = deliver(push);
        assertEquals(app.getString(R.string.notif_pimpe_coming_title),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString());
        // The service stops itself only at the end of the job, so its stopping marks that the
        // wallpaper was set and acked.
        waitUntil("set, acked, stopped", () -> shadowOf(service).isStoppedBySelf());
        // With no preference set, the wallpaper is twice the screen width and exactly the screen
        // height.
        assertEquals(2 * width, wallpaper().getWidth());
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, wallpaper().getHeight());
        assertTrue(ackedOnBackend());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hashCode of the push's id, so each wallpaper gets its own
        // notification.
        Notification.Action[] actions = shadowOf(notifications).getNotification(push.get("id").hashCode()).actions;
        // In order, the actions are restore, crop-and-set and save, each with its own target
        // checked below.
        assertEquals(3, actions.length);
        assertEquals(RestoreWallpaperService.class.getName(), shadowOf(actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        Intent crop = shadowOf(actions[1].actionIntent).getSavedIntent();
        assertEquals(CropAndSetWallpaperActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(image("blue-ocean"), crop.getStringExtra("EXTRA_URL"));
        assertEquals(image("blue-ocean"), shadowOf(actions[2].actionIntent).getSavedIntent().getStringExtra(SaveWallpaperService.EXTRA_IMAGE_URL));

        // Save-all on, scrolling off: a copy is kept, no save action, the wallpaper is screen-sized.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PreferencesManager.PREF_SAVE_ALL_IMAGES, true).putBoolean(PreferencesManager.PREF_SCROLL_WALLS, false).commit();
        push = bobSends("green-forest");
        WallpaperForegroundService second = deliver(push);
        waitUntil("second set", () -> shadowOf(second).isStoppedBySelf());
        assertEquals(width, wallpaper().getWidth());
        // The copy is named after the push id and kept in PimpMyWall on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PimpMyWall/" + push.get("id") + ".png").isFile());
        assertEquals(2, shadowOf(notifications).getNotification(push.get("id").hashCode()).actions.length);
        // Index 1 is still crop-and-set, now carrying this push's image.
        Intent secondCrop = shadowOf(shadowOf(notifications).getNotification(push.get("id").hashCode()).actions[1].actionIntent).getSavedIntent();
        assertEquals(image("green-forest"), secondCrop.getStringExtra("EXTRA_URL"));

        // Save-all off again: the newest save action has its own image; using the first one leaves it working.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(PreferencesManager.PREF_SAVE_ALL_IMAGES, false).commit();
        push = bobSends("orange-desert");
        WallpaperForegroundService third = deliver(push);
        waitUntil("third set", () -> shadowOf(third).isStoppedBySelf());
        // The third notification's save action is taken before the first notification's save
        // action is sent.
        PendingIntent save = shadowOf(notifications).getNotification(push.get("id").hashCode()).actions[2].actionIntent;
        actions[2].actionIntent.send();
        assertEquals(image("orange-desert"), shadowOf(save).getSavedIntent().getStringExtra(SaveWallpaperService.EXTRA_IMAGE_URL));
        // Sending the older action neither redirected nor cancelled the newer one.
        assertFalse(shadowOf(save).isCanceled());
    }

    @Test
    @Config(instrumentedPackages = "com.google.firebase.auth", shadows = StartAndSignInTest.OfflineToken.class)
    public void pushedWallpaperIsSetWhileTheTokenRefreshFails() throws Exception {
        Map<String, String> push = bobSends("blue-ocean");
        // The flag is set after bob's send, so only the device's token fetch fails. The service
        // must still set, ack and stop.
        StartAndSignInTest.OfflineToken.offline = true;
        WallpaperForegroundService service = deliver(push);
        waitUntil("set, acked, stopped", () -> shadowOf(service).isStoppedBySelf());
        // The flag is reset before the check so it doesn't stay on for later code.
        StartAndSignInTest.OfflineToken.offline = false;
        assertTrue(ackedOnBackend());
    }

    @Test
    public void pushDroppedWhenDeactivatedOrForAnotherUserAndCancelStopsTheLoad() throws Exception {
        Map<String, String> push = bobSends("red-sunset");
        Map<String, String> forOther = new HashMap<>(push);
        // This is the same push addressed to another receiver id, so nothing starts.
        forOther.put("receiverId", "uid-someoneelse");
        assertNull(deliver(forOther));
        // With the app deactivated, even a push for alice starts nothing.
        PreferencesManager.getInstance(app).savePref(PreferencesManager.PREF_ACTIVATE, false);
        assertNull(deliver(push));

        PreferencesManager.getInstance(app).savePref(PreferencesManager.PREF_ACTIVATE, true);
        WallpaperForegroundService service = deliver(push);
        // The first action of the foreground notification is cancel. Its intent is fed back to the
        // running service as start id 2.
        Notification.Action cancel = shadowOf(service).getLastForegroundNotification().actions[0];
        service.onStartCommand(shadowOf(cancel.actionIntent).getSavedIntent(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        long start = SystemClock.uptimeMillis();
        // Six seconds of clock past the cancel. After that, the wallpaper still being unset and
        // the ack still false show the load did not complete.
        waitUntil("both loads over", () -> SystemClock.uptimeMillis() > start + 6000);
        assertNull(wallpaper());
        assertFalse(ackedOnBackend());
    }

    @Test
    public void failedDownloadGivesUpAndARestartWithoutIntentStops() throws Exception {
        Map<String, String> push = new HashMap<>(bobSends("red-sunset"));
        // The image address points at something the test server doesn't serve, so every download
        // fails.
        push.put("imageUrl", image("gone"));
        WallpaperForegroundService service = deliver(push);
        waitUntil("given up", () -> shadowOf(service).isStoppedBySelf());

        // The system restarts the sticky service after its process died, with no intent.
        WallpaperForegroundService restarted = Robolectric.buildService(WallpaperForegroundService.class).create().get();
        // START_FLAG_RETRY with a null intent is what the system passes on such a restart.
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void olderHelperReportsAFailedDownloadOnceAfterItsRetries() {
        // A one-element array so the anonymous listener can change the count.
        int[] failures = {0};
        new SetWallpaperHelper(app).loadAndSetWallpaper(new SetWallpaperHelper.Listener() {
            public void onSuccess() { }
            public void onFailedToSetWallpaper() { }
            public void onFailedToDownload() { failures[0]++; }
        }, "w1", image("gone"), "bob", "hi", "uid-bob");
        // Five retries 2 to 10 s apart (the clock moves 0.5 s a turn), then each load's
        // five-minute timeout would be due.
        waitUntil("given up", () -> {
            // Each poll moves the main looper's clock so the retry delays come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
            return failures[0] > 0;
        });
        // Six more minutes take the clock past every load timeout. A count of 1 afterwards shows
        // the failure was reported only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(1, failures[0]);
    }

    @Test
    public void drawerRestoreSetsBaseWallpaperBackOnlyWhenSaved() throws Exception {
        // Tapping the drawer's restore entry starts RestoreWallpaperService.
        Intent restore = drawerItem(R.id.restore_wall_layout);
        assertEquals(RestoreWallpaperService.class.getName(), restore.getComponent().getClassName());

        // No base_wallpaper.png (a device without a wallpaper to copy at first launch): nothing.
        RestoreWallpaperService service = Robolectric.buildService(RestoreWallpaperService.class, restore).create().startCommand(0, 1).get();
        waitUntil("idle", () -> true);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(wallpaper());
        assertNull(ShadowToast.getLatestToast());

        // A 90x160 base image is saved under the Constants file and folder names, which is where
        // the restore reads from.
        Bitmap base = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        new ImageSaver(app).setFileName(Constants.BASE_WALLPAPER_FILE).setDirectoryName(Constants.DIRECTORY_NAME).setExternal(true).save(base);
        Robolectric.buildService(RestoreWallpaperService.class, restore).create().startCommand(0, 2);
        waitUntil("toast", () -> app.getString(R.string.toast_wallpaper_restored).equals(ShadowToast.getTextOfLatestToast()));
        // The restored wallpaper is twice the screen width, as with the pushed one when no
        // preference is set.
        assertEquals(2 * app.getResources().getDisplayMetrics().widthPixels, wallpaper().getWidth());
    }

    @Test
    public void saveKeepsImageInFolderAndRetriesAFailedDownloadThreeTimes() throws Exception {
        Intent save = new Intent(app, SaveWallpaperService.class).putExtra(SaveWallpaperService.EXTRA_IMAGE_URL, image("orange-desert"));
        SaveWallpaperService service = Robolectric.buildService(SaveWallpaperService.class, save).create().startCommand(0, 1).get();
        waitUntil("saved", () -> shadowOf(service).isStoppedBySelf());
        waitUntil("toast", () -> app.getString(R.string.toast_image_saved).equals(ShadowToast.getTextOfLatestToast()));
        File[] files = new File(Environment.getExternalStorageDirectory(), "PimpMyWall").listFiles();
        assertEquals(1, files.length);
        // Decoding the saved file proves it is a readable image 400 pixels wide.
        assertEquals(400, BitmapFactory.decodeFile(files[0].getPath()).getWidth());

        // An address that always fails: the first try and three retries, then the service gives up.
        AtomicInteger tries = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back below to build the
        // address.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            tries.incrementAndGet();
            // A 404 with length -1 sends no body, so every try fails.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failing.start();
        try {
            save.putExtra(SaveWallpaperService.EXTRA_IMAGE_URL, "http://127.0.0.1:" + failing.getAddress().getPort() + "/gone.png");
            SaveWallpaperService retrying = Robolectric.buildService(SaveWallpaperService.class, save).create().startCommand(0, 1).get();
            waitUntil("three retries", () -> tries.get() == 4);
            waitUntil("given up", () -> shadowOf(retrying).isStoppedBySelf());
            assertEquals(4, tries.get());
            // The failed save adds no file next to the earlier one.
            assertEquals(1, files[0].getParentFile().listFiles().length);
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            failing.stop(0);
        }
    }
}
