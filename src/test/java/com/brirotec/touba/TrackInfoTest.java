/*
 * Runs MetadataFetchTask and AssetInfoTask directly, without a screen. A local HTTP server serves
 * the field page at /7.html with the status code in status, and fetch points a MetadataFetchTask
 * at a ";stream.mp3" URL on that server, recording each listener call in order. For clips, an
 * empty temp file opened as an AssetFileDescriptor gets tags or an exception registered in
 * ShadowMediaMetadataRetriever before AssetInfoTask runs on it. finish polls until a task is
 * FINISHED, idling the main looper so its listener is called.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The lookups behind a track's info: a stream's status page read by MetadataFetchTask from a local
 * server, and a clip's tags read by AssetInfoTask.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String stream;
    /**
     * Volatile because the test thread sets them and the server's handler thread reads them.
     */
    private volatile String page;
    private volatile int status = 200;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // page must be set before a request arrives; fetch sets it before starting the task.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task to its end, with its result delivered on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so the
        // task's result reaches its listener.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /**
     * Records calls as strings in arrival order, so tests can check that an error comes before the
     * info.
     */
    private static class Result implements MetadataFetchTask.Listener {
        final List<String> calls = new ArrayList<>();
        ShoutcastInfo info;

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            this.info = info;
            calls.add("info");
        }

        @Override
        public void onError(String html, int errorCode) {
            // The tests expect the stream URL in the html argument, together with the error code.
            calls.add("error " + errorCode + " " + html);
        }
    }

    private Result fetch(String body) throws Exception {
        page = body;
        Result result = new Result();
        MetadataFetchTask task = new MetadataFetchTask(result);
        task.execute(stream);
        finish(task);
        return result;
    }

    @Test
    public void statusPageGivesEveryFieldItHas() throws Exception {
        // The page has a head and an HTML entity. Only the body's comma-separated line is read,
        // and the entity is decoded.
        Result full = fetch("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band &amp; Co - Song, Part 2</body></html>");
        assertEquals(List.of("info"), full.calls);
        ShoutcastInfo info = full.info;
        // Fields in order: current listeners, status, peak, maximum, unique listeners, bitrate;
        // commas after the sixth field stay in the song title.
        assertArrayEquals(new int[]{12, 1, 40, 100, 9, 128}, new int[]{info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("Band & Co - Song, Part 2", info.getSongTitle());

        // Only three fields are given, so the other three read as 0 and the song title is empty.
        info = fetch("<html><body>3,0,7</body></html>").info;
        assertArrayEquals(new int[]{3, 0, 7, 0, 0, 0}, new int[]{info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
        assertEquals("", info.getSongTitle());
    }

    @Test
    public void unusablePageReportsTheStreamThenNoStatus() throws Exception {
        // A body with no numbers gives error -3 for the stream and then an info call.
        Result notStatus = fetch("<html><body>Welcome to the radio</body></html>");
        assertEquals(List.of("error -3 " + stream, "info"), notStatus.calls);
        // The fallback info is the very instance ShoutcastInfo.empty() returns.
        assertSame(ShoutcastInfo.empty(), notStatus.info);

        // A 404 gives error -1 and then the same empty info.
        status = 404;
        Result missing = fetch("Not found");
        assertEquals(List.of("error -1 " + stream, "info"), missing.calls);
        assertSame(ShoutcastInfo.empty(), missing.info);
    }

    private static AssetFileDescriptor clipFd(File clip) throws Exception {
        // The descriptor covers the whole file from offset 0.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                clip.length());
    }

    @Test
    public void assetTaskReadsTheClipsTags() throws Exception {
        // The file is empty: the tags come only from what is registered in the shadow retriever.
        File clip = File.createTempFile("clip", ".mp3");
        clip.deleteOnExit();
        List<String> tags = new ArrayList<>();
        // The listener gets title, album, artist and year in that order, and they are recorded in
        // the same order.
        TrackInfoTask.Listener listener = (title, album, artist, year) -> {
            tags.add(title);
            tags.add(album);
            tags.add(artist);
            tags.add(year);
        };

        AssetFileDescriptor fd = clipFd(clip);
        // Built from the same descriptor, offset 0 and the file length, so it matches the source
        // the task's retriever opens.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, clip.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hours");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Touba Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        AssetInfoTask task = new AssetInfoTask(listener);
        task.execute(fd);
        finish(task);
        assertEquals(List.of("Dawn", "Hours", "Touba Choir", "2019"), tags);

        // A clip the retriever can't read gives no tags at all.
        tags.clear();
        // A fresh descriptor whose source gets an exception instead of tags.
        fd = clipFd(clip);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), 0, clip.length()),
                new IllegalArgumentException("not audio"));
        task = new AssetInfoTask(listener);
        task.execute(fd);
        finish(task);
        // All four values arrive, each null.
        assertEquals(4, tags.size());
        for (String tag : tags)
            assertNull(tag);
    }
}
