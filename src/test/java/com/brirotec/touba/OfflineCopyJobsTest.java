/*
 * Tests downloading a screen's remote track for offline play on every joined audio screen, and
 * playing and deleting the copy. All of it is driven through the row's context menu, as a long
 * press builds it. A local HttpServer stands in for the remote host, with one route that succeeds,
 * one that returns 404, one that drops the connection, and one that blocks near the end. Progress,
 * cancels and errors are collected from the local broadcasts. Results are checked on the cache
 * service, in the index file on disk and in the files. The last test rebuilds the host to show the
 * saved index outlives the screen, the services and the registry.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Offline copies of a screen's remote track, through the track's context menu on every joined
 * audio screen; the files come from a local server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OfflineCopyJobsTest {
    /**
     * Name of the shared index file, which savedIndexHasCopy reads straight from storage.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * Filled with i cast to a byte, which repeats 0 to 255, so a copy with bytes out of order or
     * missing fails the array comparison.
     */
    private static final byte[] TRACK = new byte[100000];
    /**
     * 3 << 20 is 3145728 bytes. All but the last 4096 bytes go out at once, so progress is shown
     * while the download still can't finish.
     */
    private static final int SLOW_SIZE = 3 << 20;

    static {
        for (int i = 0; i < TRACK.length; i++)
            TRACK[i] = (byte) i;
    }

    @Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return ScreenHost.joinedScreens();
    }

    private final Class<? extends AndromoActivity> screen;
    /**
     * Holds back the last chunk of the slow route until the test counts it down, or until 10
     * seconds pass.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<String> progressShown = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private int cancelled;
    private HttpServer server;
    private String base;
    private ScreenHost host;
    private BroadcastReceiver receiver;
    /**
     * Adapter position of the first downloadable track, and the address it now has.
     */
    private int row;
    private String uri;

    public OfflineCopyJobsTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port. The thread pool lets the slow route block
        // without holding up other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(TRACK);
            }
        });
        server.createContext("/missing.mp3", ex -> {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.createContext("/drop.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, TRACK.length);
            OutputStream out = ex.getResponseBody();
            out.write(TRACK, 0, 1000);
            out.flush();
            // Too few bytes: the server drops the connection.
            out.close();
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream out = ex.getResponseBody()) {
                // Exceptions are swallowed because a cancelled download can close the connection
                // while the handler is still writing.
                out.write(new byte[SLOW_SIZE - 4096]);
                out.flush();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[4096]);
            } catch (Exception e) {
            }
        });
        server.start();
        // The base comes from the port that was actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new ScreenHost();
        // The receiver is registered before the screen starts.
        listen();
        open();
        // The playlist's remote file is served here.
        point("/track.mp3");
    }

    @After
    public void tearDown() {
        // Releases the slow route first, so a handler still waiting isn't left blocked when the
        // server stops.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.finish();
        server.stop(0);
        // Clears the shared index from the registry, so the next test starts without this test's
        // cache.
        AudioCacheService.registerCache(INDEX, null);
    }

    /** Heard after the cache service, so the progress it shows and the errors it reports are seen. */
    private void listen() {
        // Called again after the host is rebuilt, so the old receiver is removed first and
        // broadcasts aren't counted twice.
        if (receiver != null)
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        IntentFilter filter = new IntentFilter("com.brirotec.touba.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.brirotec.touba.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.brirotec.touba.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Reads the notification as it stands when the broadcast arrives and records
                    // progress as "progress/max", for example "100000/100000".
                    Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                    progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else if (intent.getAction().endsWith("CANCELLED")) {
                    cancelled++;
                } else {
                    // For errors only the FILE extra is kept; the tests check just that it is
                    // present and non-empty.
                    errors.add(intent.getStringExtra("com.brirotec.touba.extra.FILE"));
                }
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** Starts the screen and finds the row of its remote file once the playlist is listed. */
    private void open() {
        host.start(screen);
        assertTrue(host.await(() -> host.list().getAdapter() != null && host.list().getAdapter().getItemCount() > 0));
        PlaylistAdapter adapter = (PlaylistAdapter) host.list().getAdapter();
        row = 0;
        // Takes the first row whose item is downloadable.
        while (!adapter.getItem(row).isDownloadable())
            row++;
        uri = adapter.getItem(row).uri;
    }

    private void point(String path) {
        uri = base + path;
        ((PlaylistAdapter) host.list().getAdapter()).getItem(row).uri = uri;
    }

    private AudioCacheService cache() {
        return host.cache.get();
    }

    private File copy() {
        // Where the cache keeps, or would keep, the copy of the current address.
        return new File(cache().getFilePath(uri));
    }

    /** The entry of that title in the row's context menu, as a long press builds it; null when not offered. */
    private MenuItem entry(int title) {
        RecyclerView list = host.list();
        // A measure and layout create the view holders, without which
        // findViewHolderForAdapterPosition returns nothing.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches by title text, so the order of the entries doesn't matter.
            if (host.app.getString(title).contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        }
        return null;
    }

    private boolean offers(int title) {
        return entry(title) != null;
    }

    private void choose(int title) {
        // The choice goes through the activity's handler, which must return true to show it took
        // the entry.
        assertTrue(host.controller.get().onContextItemSelected(entry(title)));
    }

    /**
     * A copy is present: play and delete are offered, and download isn't.
     */
    private boolean offersCopy() {
        return offers(R.string.audio_context_menu_play) && offers(R.string.audio_context_menu_delete_download)
                && !offers(R.string.audio_context_menu_download);
    }

    /**
     * No copy: both download entries are offered, and delete isn't.
     */
    private boolean offersDownload() {
        return offers(R.string.audio_context_menu_download) && offers(R.string.audio_context_menu_download_and_play)
                && !offers(R.string.audio_context_menu_delete_download);
    }

    private boolean savedIndexHasCopy() {
        // Reads the index from the file rather than asking the service, so it proves the entry was
        // written to disk; a failed read counts as no copy.
        AudioCacheMap index = new AudioCacheMap(16, null);
        try {
            index.load(host.app, INDEX, null);
        } catch (IOException e) {
            return false;
        }
        return index.isCached(uri);
    }

    private boolean playsTheCopy() {
        // Waits for playback, then requires that the service isn't streaming and is playing this
        // address.
        return host.await(() -> host.audio.get().isPlaying()) && !host.audio.get().isStreaming()
                && uri.equals(host.audio.get().getCurrentItem().uri);
    }

    @Test
    public void downloadFromTheMenuPlayTheCopyAndDeleteIt() throws IOException {
        assertTrue(offersDownload());
        choose(R.string.audio_context_menu_download);
        assertTrue(host.await(() -> cache().isCached(uri) && savedIndexHasCopy()));
        // A single progress update at full size: 100000 of 100000.
        assertEquals(Arrays.asList(TRACK.length + "/" + TRACK.length), progressShown);
        assertArrayEquals(TRACK, Files.readAllBytes(copy().toPath()));
        assertEquals(cache().getCacheDirectory(), copy().getParent());
        // The screen's own index is only merged into the shared one, never written.
        assertFalse(host.app.getFileStreamPath(screen.getSimpleName() + "_cache.dat").exists());
        assertTrue(offersCopy());

        // Only the copy can play once the address fails.
        host.failingMedia.add(base);
        choose(R.string.audio_context_menu_play);
        assertTrue(playsTheCopy());

        // The path is taken before the delete, because afterwards the wait checks that file.
        File copy = copy();
        choose(R.string.audio_context_menu_delete_download);
        assertTrue(host.await(() -> !copy.exists() && !cache().isCached(uri)));
        assertTrue(offersDownload());
    }

    @Test
    public void downloadAndPlayPlaysTheCopyOnceItIsIn() {
        host.failingMedia.add(base);
        choose(R.string.audio_context_menu_download_and_play);
        assertTrue(playsTheCopy());
        assertTrue(copy().exists());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() {
        point("/slow.mp3");
        choose(R.string.audio_context_menu_download);
        // The downloader runs as the system runs it, on its worker thread, and takes the cancel
        // request while it downloads.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(host.await(() -> !progressShown.isEmpty() && offers(R.string.audio_context_menu_cancel_download)));
        choose(R.string.audio_context_menu_cancel_download);
        // The cancel request is the next service start, and is delivered to the same downloader as
        // command 2 before it is destroyed.
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        downloader.destroy();
        // Releasing the server only now means the download can't finish before the cancel is
        // taken.
        slowRelease.countDown();

        // Reported when cancelled and again when the worker stops.
        assertTrue(host.await(() -> cancelled == 2));
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(uri).state);
        assertFalse(copy().exists());
        // Neither the finished file nor the file with the partial suffix is left behind.
        assertFalse(new File(copy() + DownloadEngine.PARTIAL_SUFFIX).exists());
        assertTrue(offersDownload());
    }

    @Test
    public void failedDownloadsReportTheErrorAndLeaveNoFile() {
        // A 404 and a truncated body must both leave the item in ERROR, report an error and leave
        // no file.
        for (String path : new String[] {"/missing.mp3", "/drop.mp3"}) {
            point(path);
            errors.clear();
            choose(R.string.audio_context_menu_download);
            assertTrue(path, host.await(() -> cache().getItem(uri).state == CacheItem.CacheState.ERROR && !errors.isEmpty()));
            assertFalse(path, errors.get(0).isEmpty());
            assertFalse(path, copy().exists());
            assertFalse(path, new File(copy() + DownloadEngine.PARTIAL_SUFFIX).exists());
            assertTrue(path, offersDownload());
        }
    }

    @Test
    public void theIndexSurvivesRestartsOfTheScreenAndTheServices() {
        choose(R.string.audio_context_menu_download);
        assertTrue(host.await(this::savedIndexHasCopy));

        host.restart(screen);
        assertTrue(host.await(this::offersCopy));

        // A new process: the old one's last work runs, then the services and the registry start afresh.
        host.finish();
        // Lets the old host's pending work finish before the registry is cleared and everything is
        // built again.
        host.settle();
        AudioCacheService.registerCache(INDEX, null);
        host = new ScreenHost();
        listen();
        open();
        // The rebuilt screen lists the same server address, so the index saved earlier applies to
        // its row.
        assertEquals(base + "/track.mp3", uri);
        assertTrue(host.await(this::offersCopy));
        assertTrue(cache().isCached(uri));
    }
}
