/*
 * Runs each screen from ScreenHost.joinedScreens as its own parameterized case, through its views,
 * its menu and the AudioService that host.audio exposes. A fresh ScreenHost per test starts,
 * restarts, recreates or closes the screen. open() waits until the list adapter has rows, then
 * measures and lays out the RecyclerView so rows have views to click. managerBroadcasts registers
 * a receiver for the screen's playlist manager actions and returns the list it fills, so a test
 * can check the order of those answers after a start. The position checks after host.play show
 * that it lets playback run for the given milliseconds.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** The jobs of every joined audio screen, through the screen as the app starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * {0} names each run after its screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return ScreenHost.joinedScreens();
    }

    private final Class<? extends AndromoActivity> screen;
    private ScreenHost host;
    private AndromoActivity activity;

    public AudioScreenTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        // A new host per test; tearDown finishes it so no screen or service outlives the test.
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    @Test
    public void listsItsPlaylistExpandedSavedAndLoadedAgain() {
        // The playlist is saved under the screen's simple name, for example Foo_playlist.json for
        // a screen Foo.
        File saved = new File(host.app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
        open();
        assertEquals(4, rows());
        assertEquals("Morning bell", rowTitle(0));
        assertTrue("saved after expanding", saved.exists());

        // The length is kept to check that a later expansion writes a file of the same size.
        long size = saved.length();
        // Registered before the restart so the first answer is caught.
        List<String> answers = managerBroadcasts();
        open(host.restart(screen));
        assertEquals("loaded from the file on the next start", "PLAYLIST_LOADED", answers.get(0));
        assertEquals(4, rows());

        // The screen is closed before the file is deleted, so the next start finds no file.
        host.close();
        assertTrue(saved.delete());
        answers.clear();
        open(host.start(screen));
        assertEquals("a missing file expands again", Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), answers.subList(0, 2));
        assertEquals(4, rows());
        assertTrue(saved.exists());
        assertEquals(size, saved.length());

        answers.clear();
        // The refresh menu item rebuilds the playlist even though a saved file exists.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals("refresh rebuilds it", "PLAYLIST_EXPANDED", answers.get(0));
        assertEquals(4, rows());
    }

    @Test
    public void aStaleFileExpandsAgain() throws Exception {
        open();
        host.close();
        File saved = new File(host.app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()));
        // The regex sets savedAt to 1, making the file too old to use; the rest of the JSON is
        // kept.
        java.nio.file.Files.write(saved.toPath(), json.replaceFirst("\"savedAt\":\\d+", "\"savedAt\":1").getBytes());
        List<String> answers = managerBroadcasts();
        open(host.start(screen));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), answers.subList(0, 2));
        // The file has been written again, so the savedAt of 1 followed by a comma is gone.
        assertFalse(new String(java.nio.file.Files.readAllBytes(saved.toPath())).contains("\"savedAt\":1,"));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        open();
        // Position 1 is the second track, Evening chime.
        row(1).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());
        assertEquals("Evening chime", text(R.id.track_title));
        assertShown(R.id.pause);
        host.play(3500);
        // After 3500 ms the seek bar reads 3500 or a little more, and / 1000 gives 3.
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
        // TimeFormatter turns 3500 ms into 3 whole seconds, 0 minutes, shown as 0:03.
        assertEquals("0:03", text(R.id.time_current));
        // A 10000 ms track shows as 0:10.
        assertEquals("0:10", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.get().getState());
        assertShown(R.id.play);
        View time = activity.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // Four samples 500 ms apart, so a blink in either state is seen at least once.
        for (int i = 0; i < 4; i++) {
            host.play(500);
            seen.add(time.getVisibility());
        }
        assertTrue("a paused track's time blinks", seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getState());

        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(7000);
        // setProgress alone doesn't count as a user's change, so the listener is called with
        // fromUser true to act as a drag to 7000 ms.
        shadowOf((SeekBar) activity.findViewById(R.id.seekbar)).getOnSeekBarChangeListener().onProgressChanged(activity.findViewById(R.id.seekbar), 7000, true);
        host.settle();
        assertEquals(7, host.audio.get().getPosition() / 1000);

        click(R.id.next);
        assertEquals("Sermon", host.audio.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Evening chime", host.audio.get().getCurrentItem().title);
        // Stop is sent straight to the handler with a stand-alone menu item.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.get().getState());
        assertShown(R.id.play);
    }

    @Test
    public void anIntentThatNamesATrackPlaysItOnce() {
        // AutoPlayTrack 2 is the third track, Sermon.
        open(host.start(screen, new Intent(host.app, screen).putExtra("AutoPlayTrack", 2)));
        assertTrue(host.await(() -> host.audio.get().isPlaying()));
        assertEquals("Sermon", host.audio.get().getCurrentItem().title);

        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
        host.settle();
        // Recreating the activity with the same intent, as on a rotation, must not autoplay the
        // track again.
        host.controller.recreate();
        host.settle();
        open(host.controller.get());
        assertEquals("not played again on rotation", AudioService.PlaybackState.Stopped, host.audio.get().getState());
    }

    @Test
    public void aTrackThatCannotBePlayedReportsTheError() {
        // Playing this URL fails, so selecting Sermon must end stopped.
        host.failingMedia.add("http://example.com/audio/sermon.mp3");
        open();
        row(2).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.get().getState());
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Sermon"));
        // The title shows Sermon with more text around it, not the bare title.
        assertNotEquals("Sermon", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeWhatPlaysNextAndPersist() {
        open();
        // Two taps on the repeat indicator reach ALL_TRACKS.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        // Position 3 is the last track, so next must wrap to the first.
        row(3).performClick();
        host.settle();
        click(R.id.next);
        assertEquals("repeat all wraps after the last track", "Morning bell", host.audio.get().getCurrentItem().title);

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, prev on the first track stays on it.
        click(R.id.prev);
        assertEquals("Morning bell", host.audio.get().getCurrentItem().title);
        // Four full track durations play through the four tracks from the first, and with repeat
        // off playback then stops.
        host.play(ScreenHost.DURATION);
        host.play(ScreenHost.DURATION);
        host.play(ScreenHost.DURATION);
        host.play(ScreenHost.DURATION);
        assertEquals("repeat off stops after the last track", AudioService.PlaybackState.Stopped, host.audio.get().getState());

        click(R.id.indicator_shuffle);
        Playlist shuffled = host.audio.get().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shuffled.shuffleMode);
        // A restart reads the modes back, so SHUFFLE and OFF must both survive.
        open(host.restart(screen));
        assertEquals("the modes persist", Playlist.ShuffleMode.SHUFFLE, host.audio.get().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.get().getPlaylist().repeatMode);
    }

    @Test
    public void rotationKeepsThePlaylistTheTrackAndTheState() {
        open();
        row(2).performClick();
        host.settle();
        click(R.id.pause);
        // Recreating stands in for a rotation; the paused Sermon must come back paused.
        host.controller.recreate();
        host.settle();
        open(host.controller.get());
        assertEquals(4, rows());
        assertEquals("Sermon", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Paused, host.audio.get().getState());
        assertShown(R.id.play);
    }

    private void open() {
        open(host.start(screen));
    }

    private void open(AndromoActivity started) {
        activity = started;
        // The playlist is loaded or expanded in the background, so this waits until the adapter
        // has rows.
        assertTrue(host.await(() -> host.list().getAdapter() != null && host.list().getAdapter().getItemCount() > 0));
        // Specs of 0 are UNSPECIFIED; the layout that follows gives 480x1600, enough room for the
        // rows to have views.
        host.list().measure(0, 0);
        host.list().layout(0, 0, 480, 1600);
    }

    /** The answers of the screen's playlist manager, as they come. */
    private List<String> managerBroadcasts() {
        String prefix = "com.brirotec.touba." + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
            filter.addAction(prefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is stripped, leaving names such as PLAYLIST_LOADED.
                answers.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
        return answers;
    }

    private int rows() {
        return host.list().getAdapter().getItemCount();
    }

    private View row(int position) {
        RecyclerView list = host.list();
        // Only laid-out rows have views, which is why open() lays out the list first.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Settles after each click so the service's answer reaches the screen before the checks.
        host.settle();
    }

    private void assertShown(int id) {
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
}
