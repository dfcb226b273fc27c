/*
 * These tests drive the playlist manager intent service through Robolectric with EXPAND, SAVE and
 * LOAD intents, then check the local broadcasts it sends and the status it records. A receiver
 * registered before each test turns each broadcast into its action suffix plus any STATUS extra,
 * so every assertion compares a plain list of strings. expand() seeds the current playlist with a
 * keyed template, expands it from the screen's four resource arrays and saves it to a file in the
 * app's files directory. Load intents then read that file back, optionally rejecting it when it is
 * older than a maximum age.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio65990's playlist manager: expanding from the arrays, saving, loading and the staleness check. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are PREFIX + "broadcast." + name; "broadcast." is ten characters, which is
     * why the receiver strips PREFIX.length() + 10.
     */
    private static final String PREFIX = "com.brirotec.touba.Audio65990.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, with no Audio65990 segment, so each extra name
     * built from it must match the manager's keys exactly.
     */
    private static final String EXTRA = "com.brirotec.touba.PlaylistManager.extra.";
    private static final String FILE = "Audio65990_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the maximum file age for loads.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this on the main looper, and run() idles that looper after each intent,
     * so the list is complete before any assertion reads it.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // An intent matches only if every category it carries is in the filter, so adding DEFAULT
        // lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is
                // recorded as "PLAYLIST_NOT_LOADED STALE"; without a STATUS extra only the name is
                // kept.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void expandsSavesAndLoadsTheScreensPlaylist() {
        expand();
        // SAVE_AFTER_EXPANDING makes one intent produce two broadcasts, and the expansion is
        // reported first.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio65990_PlaylistManager.readStatus(app));
        Playlist expanded = Audio65990_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());

        // As the screen does once it has the list: its modes applied, then saved.
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.shuffle();
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Intent save = new Intent(PREFIX + "action.SAVE", null, app, Audio65990_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        run(save);
        // Clearing here drops the SAVE broadcast, so only the load's broadcast is compared next.
        broadcasts.clear();
        // With no current playlist, the load must build a new object, which assertNotSame then
        // confirms.
        Audio65990_PlaylistManager.setCurrentPlaylist(null);
        // The file was just written, so it is far younger than one day and loads as FRESH.
        run(load(DAY));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
        assertEquals(PlaylistStatus.FRESH, Audio65990_PlaylistManager.readStatus(app));
        Playlist loaded = Audio65990_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertTrue("the shuffled order is kept", loaded.hasSameOrder(expanded));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio65990/playlist_48", loaded.folder);
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(3).type.isLiveStream());
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleUnlessTheAgeIsNotChecked() throws Exception {
        expand();
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the save time back 2 × DAY = 172,800,000 ms, twice the one-day limit the next load
        // uses, so that load reports STALE.
        json.put("savedAt", System.currentTimeMillis() - 2 * DAY);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        broadcasts.clear();
        run(load(DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts);
        run(Audio65990_PlaylistManager.createLoadIntent(app, FILE));
        // Index 1 because the STALE entry stays at index 0; the intent from createLoadIntent sets
        // no maximum age, so the same old file loads.
        assertEquals("LOAD with no max age", "PLAYLIST_LOADED", broadcasts.get(1));
    }

    @Test
    public void aMissingFileIsNotFoundAndOneThatIsNoPlaylistAnError() throws Exception {
        // Each test starts with no saved file, so the first load reports NOT_FOUND.
        run(load(DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
        assertFalse(Audio65990_PlaylistManager.isLoading(app));

        // Text that is not a playlist makes the load fail with ERROR_LOADING instead of NOT_FOUND;
        // isLoading must still be cleared afterwards.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
        run(load(DAY));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(1));
        assertFalse(Audio65990_PlaylistManager.isLoading(app));
    }

    private void expand() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        // The key later comes back as the loaded playlist's folder.
        template.key = "Audio65990/playlist_48";
        Audio65990_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio65990_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio65990_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio65990_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio65990_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio65990_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Without this flag, no PLAYLIST_SAVED broadcast follows and no file is written for the
        // load tests.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(intent);
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio65990_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private static void run(Intent intent) {
        // Creates, handles and destroys the service for one intent, synchronously on the test
        // thread.
        Robolectric.buildIntentService(Audio65990_PlaylistManager.class, intent).create().handleIntent().destroy();
        // The service's local broadcasts are only delivered once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
