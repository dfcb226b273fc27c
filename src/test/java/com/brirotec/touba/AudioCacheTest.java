/*
 * Sets up a loopback HTTP server with endpoints for a good track, a 404, an HTML page, a cut-short
 * body and a body that stalls until released, then creates the cache service and waits for its
 * index to load. Tests send commands by calling onStartCommand, then use runNext to run the helper
 * service the command started. They wait for results with await, which idles the main looper and
 * polls the list the receiver fills. The receiver also copies the progress maximum of the download
 * notification into each intent. tearDown releases the stalled endpoint, stops the server,
 * destroys the service and clears the static registry, so the next test starts empty.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The offline copies of tracks: AudioCacheService driven through its intents, with the loader,
 * saver and downloader it starts run on the intents it hands them. Files come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The shared index file in the app's file storage; startCache checks it to know whether LOADED
     * or ERROR will come.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * 100000 bytes, filled with a repeating pattern in setUp so a copy with bytes missing or out
     * of place fails the comparison.
     */
    private static final byte[] TRACK = new byte[100000];
    /**
     * 3 << 20 is 3145728 bytes, of which the slow endpoint holds back the last 4096.
     */
    private static final int SLOW_SIZE = 3 << 20;

    /**
     * Counted down once to let the slow endpoint send its last bytes: in the cancel test, or in
     * tearDown at the latest.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Filled by the receiver on the main looper; await removes the intent it matches, so a second
     * await for the same action needs a new broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private BroadcastReceiver receiver;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TRACK.length; i++) {
            // The cast wraps, so the values run 0 to 127, then -128 to -1, and repeat.
            TRACK[i] = (byte) i;
        }
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 picks a free port, read back for base; a backlog of 0 leaves it to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so the stalled slow handler can't hold up the other endpoints.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is what the downloader sees as the full size, so the
            // notification's maximum becomes TRACK.length.
            ex.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.createContext("/missing.mp3", ex -> {
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            byte[] page = "<html>sign in</html>".getBytes();
            // An HTML page served under an .mp3 name, which the cache must report as an error
            // rather than keep.
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/drop.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, TRACK.length);
            OutputStream out = ex.getResponseBody();
            out.write(TRACK, 0, 1000);
            out.flush();
            // Too few bytes: close() fails and the server drops the connection.
            out.close();
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared full length is never reached until the release: all but 4096 bytes go
            // out and are flushed, so progress is reported, and then the handler waits.
            ex.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[SLOW_SIZE - 4096]);
                out.flush();
                // Waits at most 10 seconds, so a test that never releases it can't hang the server
                // thread for good.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (Exception e) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Each action gets the AudioCache broadcast prefix.
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.brirotec.touba.AudioCache.broadcast." + action);
        }
        filter.addAction("com.brirotec.touba.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.brirotec.touba.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // What the download notification shows once the service has handled the progress.
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                // Null until the service has posted the download notification.
                if (shown != null) {
                    intent.putExtra("shownProgressMax", shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
                received.add(intent);
            }
        };
        // Registered before startCache so the first load's LOADED or ERROR broadcast is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCache();
        // Heard again after the service's receivers, so it sees what they did.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * LocalBroadcastManager and the cache registry are static, so nothing may outlive the test.
     */
    @After
    public void tearDown() {
        // Lets a handler still stalled in the slow endpoint return before the server stops.
        slowRelease.countDown();
        server.stop(0);
        cacheController.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Clears the static registry entry for INDEX, so a later service finds no cache left from
        // this test.
        AudioCacheService.registerCache(INDEX, null);
    }

    /**
     * A fresh service selects the shared index, as a screen does when it binds, and the index
     * file is loaded (or found missing).
     */
    private void startCache() throws Exception {
        // Checked before the new service loads, since a file saved earlier in the same test means
        // LOADED is expected.
        boolean saved = app.getFileStreamPath(INDEX).exists();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Selecting the index starts an AudioCacheLoader, which runNext then runs.
        cache.selectFile(INDEX);
        runNext(AudioCacheLoader.class);
        // A missing index is reported as an error without a message.
        await("com.brirotec.touba.AudioCache.broadcast." + (saved ? "LOADED" : "ERROR"));
    }

    private Intent command(String action, String uri) {
        // An explicit intent to AudioCacheService, with the action under the AudioCache action
        // prefix.
        Intent intent = new Intent("com.brirotec.touba.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra("com.brirotec.touba.extra.FROM_URI", uri);
        return intent;
    }

    /**
     * Runs the next service of that class the code under test started, on its intent.
     */
    private <T extends Service> ServiceController<T> runNext(Class<T> serviceClass) {
        Intent intent;
        // Started services of other classes are skipped and dropped; the test fails if the queue
        // runs out first.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("nothing started, expected " + serviceClass.getSimpleName(), intent);
        } while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        // Delivers the started intent with flags 0 and start id 1, as the system would after
        // create.
        controller.startCommand(0, 1);
        return controller;
    }

    private Intent await(String action) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Runs what is posted to the main looper, where the local broadcasts reach the
            // receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Safe to remove while iterating, because the method returns at once.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private ServiceController<FileDownloader> download(String uri, PendingIntent autoplay) {
        Intent intent = command("DOWNLOAD", uri);
        // Autoplay is requested only when a PendingIntent is given.
        intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", autoplay != null);
        intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", autoplay);
        cache.onStartCommand(intent, 0, 1);
        // The download command started a FileDownloader; this runs it on that intent.
        return runNext(FileDownloader.class);
    }

    @Test
    public void downloadKeepsTheCopyAndTheIndexSurvivesARestart() throws Exception {
        String uri = base + "/track.mp3";
        download(uri, null);
        Intent progress = await("com.brirotec.touba.FileDownloader.broadcast.PROGRESS");
        // The notification's maximum matches the Content-Length the server sent.
        assertEquals(TRACK.length, progress.getIntExtra("shownProgressMax", 0));
        await("com.brirotec.touba.AudioCache.broadcast.DOWNLOADED");
        String path = cache.getFilePath(uri);

        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        // The last download ending saves the index.
        runNext(AudioCacheSaver.class);
        await("com.brirotec.touba.AudioCache.broadcast.SAVED");

        // A new process: the service and its registry start empty and load the index file.
        cacheController.destroy();
        AudioCacheService.registerCache(INDEX, null);
        // The saved index file now exists, so this waits for LOADED instead of ERROR.
        startCache();
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getFilePath(uri));
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentOnceTheCopyIsIn() throws Exception {
        Intent play = new Intent("com.brirotec.touba.audio.action.PLAY").setClassName(app, "com.brirotec.touba.AudioService");
        // Request code 7; the PendingIntent starts AudioService with the PLAY action when the
        // cache sends it.
        PendingIntent autoplay = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
        download(base + "/track.mp3", autoplay);
        await("com.brirotec.touba.AudioCache.broadcast.DOWNLOADED");

        assertTrue(new File(cache.getFilePath(base + "/track.mp3")).exists());
        // The downloader was taken from the queue by runNext, so the next started service is the
        // one the autoplay intent sent.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("com.brirotec.touba.audio.action.PLAY", sent.getAction());
        assertEquals("com.brirotec.touba.AudioService", sent.getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheCopyAndItsMark() throws Exception {
        String uri = base + "/track.mp3";
        download(uri, null);
        await("com.brirotec.touba.AudioCache.broadcast.DOWNLOADED");
        String path = cache.getFilePath(uri);

        // Start id 2, as a second command to the running service.
        cache.onStartCommand(command("DELETE", uri), 0, 2);
        assertEquals(path, await("com.brirotec.touba.AudioCache.broadcast.DELETED")
                .getStringExtra("com.brirotec.touba.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        String uri = base + "/slow.mp3";
        ServiceController<FileDownloader> downloader = download(uri, null);
        // The first progress means the transfer has reached the stalled part of the slow body.
        await("com.brirotec.touba.FileDownloader.broadcast.PROGRESS");

        cache.cancelDownload(uri);
        // The running downloader takes the request and stops itself, and the system destroys it.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.destroy();
        // The first CANCELLED comes once the downloader is destroyed.
        await("com.brirotec.touba.FileDownloader.broadcast.CANCELLED");
        slowRelease.countDown();
        // A second CANCELLED comes only after the slow endpoint is released and its transfer ends.
        await("com.brirotec.touba.FileDownloader.broadcast.CANCELLED");

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // The partial file written while downloading must be gone as well.
        assertFalse(new File(cache.getFilePath(uri) + DownloadEngine.PARTIAL_SUFFIX).exists());
    }

    @Test
    public void failedDownloadsReportTheErrorAndLeaveNoFile() throws Exception {
        // Each failure in turn on the same service: a 404, an HTML page, and a connection dropped
        // after 1000 of 100000 bytes.
        for (String name : new String[]{"/missing.mp3", "/page.mp3", "/drop.mp3"}) {
            String uri = base + name;
            download(uri, null);
            // Taken before the error arrives, so the absence of the file can be checked
            // afterwards.
            String path = cache.getFilePath(uri);
            String message = await("com.brirotec.touba.AudioCache.broadcast.ERROR").getStringExtra("com.brirotec.touba.extra.FILE");
            assertTrue(name + ": " + message, message != null && message.length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(path).exists());
            assertFalse(new File(path + DownloadEngine.PARTIAL_SUFFIX).exists());
        }
    }

    @Test
    public void prefetchMergesAScreenIndexIntoTheSharedOne() throws Exception {
        AudioCacheMap screenIndex = new AudioCacheMap(16, null);
        screenIndex.setDownloaded(base + "/a.mp3", true);
        screenIndex.setStatus(base + "/b.mp3", CacheItem.CacheState.DOWNLOADING);
        // A fresh CancelToken; save returns whether the screen index was written.
        assertTrue(screenIndex.save(app, "Audio65990_cache.dat", new CancelToken()));

        // The screen's index file is merged into the shared one by the loader that prefetch
        // starts.
        cache.prefetch("Audio65990_cache.dat");
        runNext(AudioCacheLoader.class);
        await("com.brirotec.touba.AudioCache.broadcast.LOADED");
        assertTrue(cache.isCached(base + "/a.mp3"));
        // A download cut off when the index was saved is queued again.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(base + "/b.mp3").state);
        // Polls for up to 5 seconds, idling the main looper, until the screen's index file is gone
        // after the merge.
        long deadline = System.currentTimeMillis() + 5000;
        while (app.getFileStreamPath("Audio65990_cache.dat").exists() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("Audio65990_cache.dat").exists());
    }
}
