/*
 * These tests check how Playlist.PlaylistExpander turns parallel arrays of files, titles,
 * descriptions and type names into tracks, and how advance and previous move the cursor under each
 * repeat and shuffle mode. A local HTTP server on a free port serves a PLS file with two entries,
 * an M3U file with one, and a 404 for a third path. That lets stream entries that point at
 * playlist files be expanded without outside network access. The cursor tests use playlist(size),
 * which builds all-asset playlists whose indices are easy to trace.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist's rules: expanding the track arrays, and what plays next under repeat and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so base is read from the server only after it
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The entries point at port 9 and are never fetched; only their URIs are compared. The
        // second entry has no title line.
        serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:9/one\nTitle1=One\nFile2=http://127.0.0.1:9/two\n");
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Three\nhttp://127.0.0.1:9/three\n");
        server.createContext("/gone.pls", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void expandsEachTrackTypeAndLeavesOutEntriesThatFail() {
        // Seven entries become six tracks. clip, talk and live give one each, radio.pls gives two
        // and radio.m3u gives one. gone.pls, whose fetch fails, and odd.wav, typed "video", leave
        // nothing.
        Playlist playlist = new Playlist.PlaylistExpander("Audio1/playlist_1", "Radio").expand(
                new String[] {"clip.wav", base + "/talk.mp3", base + "/live", base + "/radio.pls",
                        base + "/radio.m3u", base + "/gone.pls", "odd.wav"},
                new String[] {"Clip", "Talk", "Live", "Pls", "M3u", "Gone", "Odd"},
                new String[] {"d1", "d2", "d3", "d4", "d5", "d6", "d7"},
                new String[] {"asset", "file", "stream", "stream", "stream", "stream", "video"}).build();

        assertEquals("Audio1/playlist_1", playlist.id);
        assertEquals("the asset folder is the playlist's key", "Audio1/playlist_1", playlist.folder);
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            uris.add(playlist.getUri(i));
        assertEquals(List.of("clip.wav", base + "/talk.mp3", base + "/live", "http://127.0.0.1:9/one",
                "http://127.0.0.1:9/two", "http://127.0.0.1:9/three"), uris);

        AudioItem clip = playlist.getItem(0), talk = playlist.getItem(1), live = playlist.getItem(2);
        assertTrue(clip.isAsset());
        assertFalse(clip.isRemote() || clip.isDownloadable());
        assertTrue(talk.isRemote() && talk.isDownloadable() && !talk.type.isLiveStream());
        assertTrue(live.isRemote() && !live.isDownloadable() && live.type.isLiveStream());
        // Item 3 is the first PLS entry; it keeps the array's title "Pls" instead of the file's
        // "One".
        assertEquals("a playlist file's entries keep the entry's title", "Pls", playlist.getItem(3).title);
        // Item 5 is the M3U entry, which expands to a live stream.
        assertTrue(playlist.getItem(5).type.isLiveStream());
    }

    @Test
    public void theScreensListHasTracksOnTheNetworkAndBuildsFromItsArrays() {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio65990_track_types,
                R.array.Audio65990_track_files));
        Playlist bundled = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).fromResources(
                RuntimeEnvironment.getApplication(), R.array.Audio65990_track_files, R.array.Audio65990_track_titles,
                R.array.Audio65990_track_descriptions, R.array.Audio65990_track_types).build();
        // The screen's arrays give four tracks, titled from the titles array.
        assertEquals(4, bundled.size());
        assertEquals("Morning bell", bundled.getItem(0).title);
    }

    @Test
    public void repeatOffStopsAtTheEnds() {
        Playlist playlist = playlist(3);
        // No index is current yet, so advance starts at 0 instead of failing.
        assertTrue("without a current track the first one is taken", playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // With repeat off, previous at index 0 fails.
        assertFalse(playlist.previous());
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // At the last index with repeat off, advance returns false and leaves the cursor where it
        // was.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals("the cursor stays on the last track", 2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAnEndedTrackAndWrapsWhenAskedForTheNext() {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // Under ONE_TRACK, a completed track replays the same index, while a MANUAL advance moves
        // on and wraps from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Under ALL_TRACKS, 2 advances to 0 and previous goes from 0 back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = playlist(8);
        Playlist copy = playlist(8);
        // An identically built list has the same order, which gives a baseline before shuffling.
        assertTrue(copy.hasSameOrder(playlist));
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertTrue(playlist.hasSameOrder(playlist));

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Loops until advance returns false. Adding to the set fails on a repeat, so eight
        // distinct indices mean each track played exactly once.
        while (playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED))
            assertTrue("no track twice", played.add(playlist.getCurrentIndex()));
        assertEquals(8, played.size());
        // Stepping back ends on 5, the index that was current at shuffle time, so the shuffled
        // order begins with it.
        assertEquals(5, goBackToStart(playlist));

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL mode, index 5 advances to 6 in list order.
        playlist.setCurrentIndex(5);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("sequential again", 6, playlist.getCurrentIndex());
    }

    private static int goBackToStart(Playlist playlist) {
        // With repeat off, previous returns false at the first position, so this loop stops there.
        while (playlist.previous()) {
        }
        return playlist.getCurrentIndex();
    }

    private static Playlist playlist(int size) {
        String[] files = new String[size], titles = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        // The titles array doubles as descriptions, since only indices and order are checked.
        return new Playlist.PlaylistExpander("Audio1/playlist_1", "List").expand(files, titles, titles, types).build();
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sending the exact byte length lets the client read exactly this body; every request
            // to the path gets the same bytes.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
