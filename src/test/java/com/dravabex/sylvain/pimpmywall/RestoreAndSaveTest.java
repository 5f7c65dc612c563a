package com.dravabex.sylvain.pimpmywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dravabex.sylvain.pimpmywall.activity.HomeActivity;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.RestoreWallpaperService;
import com.dravabex.sylvain.pimpmywall.service.wallpaper.SaveWallpaperService;
import com.dravabex.sylvain.pimpmywall.utils.ImageSaver;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@Config(shadows = WallpaperJobsSupport.DeviceWallpaperManager.class)
public class RestoreAndSaveTest extends WallpaperJobsSupport {

    final Application app = RuntimeEnvironment.getApplication();
    final File folder = new File(Environment.getExternalStorageDirectory(), "PimpMyWall");

    @Test
    public void drawerRestoreSetsBaseWallpaperBackOnlyWhenSaved() throws Exception {
        createUser("alice@mail.test", "alice");
        logIn("alice@mail.test");
        HomeActivity home = drawerItem(R.id.restore_wall_layout);
        Intent restore = shadowOf(home).getNextStartedService();
        assertEquals(RestoreWallpaperService.class.getName(), restore.getComponent().getClassName());

        // No base_wallpaper.png (a device without a wallpaper to copy at first launch): nothing.
        RestoreWallpaperService service = Robolectric.buildService(RestoreWallpaperService.class, restore).create().startCommand(0, 1).get();
        waitUntil("idle", () -> true);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNull(ShadowToast.getLatestToast());

        Bitmap base = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        new ImageSaver(app).setFileName("base_wallpaper.png").setDirectoryName("PimpMyWall").setExternal(true).save(base);
        Robolectric.buildService(RestoreWallpaperService.class, restore).create().startCommand(0, 2);
        waitUntil("toast", () -> app.getString(R.string.toast_wallpaper_restored).equals(ShadowToast.getTextOfLatestToast()));
        Bitmap restored = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(2 * app.getResources().getDisplayMetrics().widthPixels, restored.getWidth());
    }

    @Test
    public void saveKeepsImageInFolderAndRetriesAFailedDownloadThreeTimes() throws Exception {
        Intent save = new Intent(app, SaveWallpaperService.class).putExtra(SaveWallpaperService.EXTRA_IMAGE_URL, image("orange-desert"));
        SaveWallpaperService service = Robolectric.buildService(SaveWallpaperService.class, save).create().startCommand(0, 1).get();
        waitUntil("saved", () -> shadowOf(service).isStoppedBySelf());
        waitUntil("toast", () -> app.getString(R.string.toast_image_saved).equals(ShadowToast.getTextOfLatestToast()));
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertEquals(400, BitmapFactory.decodeFile(files[0].getPath()).getWidth());

        // An address that always fails: the first try and three retries, then the service gives up.
        AtomicInteger tries = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failing.start();
        try {
            save.putExtra(SaveWallpaperService.EXTRA_IMAGE_URL, "http://127.0.0.1:" + failing.getAddress().getPort() + "/gone.png");
            SaveWallpaperService retrying = Robolectric.buildService(SaveWallpaperService.class, save).create().startCommand(0, 1).get();
            waitUntil("three retries", () -> tries.get() == 4);
            waitUntil("idle", () -> true);
            assertEquals(4, tries.get());
            assertFalse(shadowOf(retrying).isStoppedBySelf());
            assertEquals(1, folder.listFiles().length);
        } finally {
            failing.stop(0);
        }
    }
}
