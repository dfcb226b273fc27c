/*
 * Drives AudioService through Robolectric's ShadowMediaPlayer, which serves made-up media info for
 * each track address instead of fetching anything. The service's state changes and errors are
 * captured from its local broadcasts into two lists. Simulated time passes on the main looper
 * through idle(). The tests cover play, pause, resume, seek, skip and stop, then advancing on
 * completion under each repeat and shuffle mode. They also cover tracks that fail to open or fail
 * mid-play, and waiting for a playlist the service doesn't hold until a matching one is loaded.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService as it runs: states, advancing by repeat and shuffle mode, and the error path. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Only a key for the shadow's media table: every address built from it is registered in setUp,
     * so nothing is ever requested from it.
     */
    private static final String BASE = "http://127.0.0.1:8/";
    /**
     * Length in milliseconds of every registered track; idle(LENGTH) plays a track that starts at
     * 0 through to completion.
     */
    private static final int LENGTH = 1000;

    private AudioService service;
    /**
     * Filled in arrival order by the receiver from the STATE extra, so a test can compare the
     * whole sequence of states.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        for (String name : new String[] {"a", "b", "c"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // setDataSource on this address throws, so playback fails before it reaches Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "bad.mp3"), new IOException("no such file"));
        ShadowMediaPlayer.MediaInfo drops = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // This track opens and plays, then the shadow raises an error with these two codes 500 ms
        // in, which gives a failure during play.
        drops.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "drop.mp3"), drops);
        IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
        filter.addAction("com.brirotec.touba.broadcast.ERROR");
        // The filter also takes the default category, so broadcasts that carry that category still
        // match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with a STATE extra is a state change; anything else is taken as an
                // error and its message is recorded.
                if (intent.hasExtra("com.brirotec.touba.extra.STATE"))
                    states.add(intent.getStringExtra("com.brirotec.touba.extra.STATE"));
                else
                    errors.add(intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // The service is only created, not started: each test drives it by calling onStartCommand
        // itself.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @Test
    public void playPauseResumeNextPreviousStop() {
        service.setPlaylist(playlist("p1", "a", "b", "c"));
        // idle(0) inside command runs the work the service posted, so preparation completes and
        // Playing is reached before the asserts.
        command(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("a", service.getNowPlayingText());
        assertEquals(LENGTH, service.getDuration());
        assertTrue(service.isStreaming());

        service.seekTo(400);
        // Runs the posted seek without advancing the clock, so the position stays at exactly 400.
        idle(0);
        assertEquals(400, service.getPosition());
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // No time passes while paused, so resuming from 400 must leave the position at 400.
        assertEquals("resumed where it was paused", 400, service.getPosition());

        command(service.getNextAction(), -1);
        assertEquals(BASE + "b.mp3", service.getCurrentItem().uri);
        command(service.getPrevAction(), -1);
        assertEquals(BASE + "a.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        command(service.getStopAction(), -1);
        // Resuming adds only Playing, while next and previous each prepare a new track, so each of
        // them adds Preparing then Playing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Stopped"), states);
        assertEquals(-1, service.getPosition());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void completionAdvancesByRepeatAndShuffleMode() {
        Playlist list = playlist("p1", "a", "b", "c");
        service.setPlaylist(list);
        // Starts at b, so one track length of idling completes b and advances to c.
        command(service.getPlayAction(), 1);
        idle(LENGTH);
        assertEquals(BASE + "c.mp3", service.getCurrentItem().uri);
        idle(LENGTH);
        assertTrue("repeat off ends after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts at c, the last track, so under ALL_TRACKS its completion wraps to a.
        command(service.getPlayAction(), 2);
        idle(LENGTH);
        assertEquals(BASE + "a.mp3", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(LENGTH);
        assertEquals(BASE + "a.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        command(service.getStopAction(), -1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffling, and the shuffled order is then played from
        // its first position.
        list.setCurrentIndex(0);
        list.shuffle();
        command(service.getPlayAction(), 0);
        List<String> played = new ArrayList<>();
        // Each pass records the current track and plays it to completion, until the end of the
        // order stops the service.
        while (service.isPlaying()) {
            played.add(service.getCurrentItem().uri);
            idle(LENGTH);
        }
        // Exactly three plays, all three addresses: with repeat off, shuffle plays each track once
        // and then stops.
        assertEquals("each track once in shuffled order", 3, played.size());
        assertTrue(played.containsAll(List.of(BASE + "a.mp3", BASE + "b.mp3", BASE + "c.mp3")));
    }

    @Test
    public void trackThatCannotBePlayedStopsWithError() {
        service.setPlaylist(playlist("p1", "bad", "drop", "c"));
        command(service.getPlayAction(), 0);
        // The failure comes while preparing, so Stopped follows Preparing with no Playing between
        // them, and a single error is reported.
        assertEquals(List.of("Preparing", "Stopped"), states);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("bad"));

        command(service.getPlayAction(), 1);
        // The clock reaches the error scheduled at 500 ms, so this track shows Playing before it
        // stops.
        idle(500);
        assertEquals(List.of("Preparing", "Stopped", "Preparing", "Playing", "Stopped"), states);
        assertEquals(2, errors.size());
        assertTrue(errors.get(1).contains("drop"));
    }

    @Test
    public void playIntentLoadsPlaylistItDoesNotHold() {
        // The load request goes to a component named only by its string, so the test checks only
        // that the service starts it.
        Intent load = new Intent("com.brirotec.touba.Audio65990.PlaylistManager.action.LOAD")
                .setClassName(RuntimeEnvironment.getApplication(), "com.brirotec.touba.Audio65990_PlaylistManager");
        // Asks for track 2 of playlist p2, which the service doesn't hold, and hands over the
        // manager's broadcast prefix and a pending intent that loads it.
        Intent play = new Intent(service.getPlayAction())
                .putExtra("com.brirotec.touba.extra.TRACK_INDEX", 2)
                .putExtra("com.brirotec.touba.extra.PLAYLIST_ID", "p2")
                .putExtra("com.brirotec.touba.extra.TITLE", "c")
                .putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", "com.brirotec.touba.Audio65990.PlaylistManager.")
                .putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle(0);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(sent);
        assertEquals(load.getAction(), sent.getAction());
        // The service sent the load request and stays stopped while it waits for the playlist.
        assertTrue(service.isStopped());

        // The prefix plus broadcast.PLAYLIST_NOT_LOADED ends the wait with an error, so the p2
        // delivered right after is no longer applied.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.brirotec.touba.Audio65990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        AudioService.onPlaylistLoaded(playlist("p2", "a", "b", "c"));
        idle(0);
        assertEquals("a failed load ends the wait", 1, errors.size());
        assertTrue(service.isStopped());

        // A second request starts a new wait for p2.
        service.onStartCommand(play, 0, 2);

        // A playlist with another id is passed over. The matching p2 is then taken, and playback
        // starts at index 2, which is c.
        AudioService.onPlaylistLoaded(playlist("other", "a"));
        AudioService.onPlaylistLoaded(playlist("p2", "a", "b", "c"));
        idle(0);
        assertEquals("p2", service.getPlaylist().id);
        assertEquals(BASE + "c.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    /**
     * Each name becomes the track BASE + name + ".mp3" of type file; the names array is passed for
     * both text arrays.
     */
    private Playlist playlist(String id, String... names) {
        String[] files = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = BASE + names[i] + ".mp3";
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander(id, id).expand(files, names, names, types).build();
    }

    /**
     * A negative index sends the action with no TRACK_INDEX extra.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0)
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    /**
     * Advances the main looper's clock by millis and runs everything due, including the shadow
     * player's completion and error events.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
