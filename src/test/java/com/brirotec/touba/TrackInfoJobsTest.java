/*
 * Drives each joined audio screen through its track context menu under Robolectric and checks what
 * the info dialog, the share intent and the ringtone, notification and alarm entries produce.
 * setUp starts a local HTTP server whose /7.html page answers with one status line and a
 * switchable status code, starts the screen through ScreenHost, waits for its four-row playlist,
 * lays the list out and points rows 2 and 3 at that server. The helpers long-press a row, pick a
 * menu entry by group id and read the info dialog's lines. Tests register clip tags with
 * ShadowMediaMetadataRetriever before asking for info, and each test runs once per screen from
 * ScreenHost.joinedScreens.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info, sharing and setting as a system sound from a track's context menu, through every joined audio screen as the app
 * starts it; a live stream's status page is served from 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoJobsTest {
    /**
     * Labels each parameterized run with its first parameter, the screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return ScreenHost.joinedScreens();
    }

    /**
     * Menu group ids: SHARE and TRACK_INFO are matched against MenuItem.getGroupId in choose and
     * groups.
     */
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * Row positions in the four-row playlist: a bundled clip, a remote file and a live stream.
     */
    private static final int CLIP = 0;
    private static final int REMOTE_FILE = 2;
    private static final int STREAM = 3;
    /** The screens whose code shows a toast, not the info dialog with the clip's own title and description. */
    private static final List<String> TOAST_FOR_A_CLIP_THAT_CANT_BE_OPENED = Arrays.asList("Audio63068", "Audio63612", "Audio63613",
            "Audio66595", "Audio67597", "Audio67601", "Audio67604", "Audio67609", "Audio69061", "Audio73870", "Audio73878");

    /**
     * The screen class this run starts; it is also read by reflection in systemSoundsOn.
     */
    private final Class<? extends AndromoActivity> screen;
    private ScreenHost host;
    private AndromoActivity activity;
    private HttpServer server;
    private String base;
    /**
     * Counts every request to the status page, including ones answered with 404, so the stream
     * test can tell whether a lookup reached the server.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the test thread writes it while the server's handler thread reads it.
     */
    private volatile int statusCode = 200;

    public TrackInfoJobsTest(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            // The body length is given up front, so the response carries a fixed length.
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each openFd gives another descriptor: the retriever's tags are keyed by the clip's place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new ScreenHost();
        activity = host.start(screen);
        // The positions CLIP to STREAM assume exactly four rows, so the wait also checks the
        // count.
        assertTrue(host.await(() -> host.list().getAdapter() != null && host.list().getAdapter().getItemCount() == 4));
        // Without a measure and layout the list has no child views, and findViewByPosition in
        // contextMenu would return null.
        host.list().measure(0, 0);
        host.list().layout(0, 0, 480, 1600);
        // The shared item's uri is changed in place, so later lookups and shares from the screen
        // use the local server.
        item(REMOTE_FILE).uri = base + "sermon.mp3";
        // For this stream URL the screen's status lookup reaches the /7.html context, as
        // statusRequests shows in the stream test.
        item(STREAM).uri = base + ";stream.mp3";
    }

    @After
    public void tearDown() {
        host.finish();
        server.stop(0);
    }

    /**
     * Returns the adapter's own item. Tests change its uri and title-dependent fields before
     * acting on the row.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) host.list().getAdapter()).getItem(position);
    }

    /** Long-presses the row: the context menu shown, its items in order. */
    private List<MenuItem> contextMenu(int position) {
        // showContextMenu returns false when no menu was shown, which fails the test here.
        assertTrue(host.list().getLayoutManager().findViewByPosition(position).showContextMenu());
        host.settle();
        // Robolectric shows the context menu as an alert dialog whose list entries are the
        // MenuItems themselves.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<MenuItem> menu = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            menu.add((MenuItem) items.getItem(i));
        return menu;
    }

    private void choose(int position, int group) {
        List<MenuItem> menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            // Picks the first entry of the group. The item id must equal the row position, so the
            // menu carries the row in its id.
            if (menu.get(i).getGroupId() == group) {
                assertEquals(position, menu.get(i).getItemId());
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry of that group is in the row's menu.
        throw new AssertionError("no group " + group + " in the menu of track " + position);
    }

    /** Asks for the track's info and waits for the info dialog (dialog 2). */
    private void trackInfo(int position) {
        // If an info dialog from an earlier ask is still the latest dialog, it is closed with its
        // positive button before asking again.
        Dialog last = ShadowDialog.getLatestDialog();
        if (last != null && last.findViewById(R.id.title_text) != null) {
            ((android.support.v7.app.AlertDialog) last).getButton(Dialog.BUTTON_POSITIVE).performClick();
            // Robolectric's showDialog prepares a managed dialog only when it makes it; forgotten
            // once closed, the next show prepares it again, as on a device.
            activity.removeDialog(2);
        }
        choose(position, TRACK_INFO);
        // The latest dialog must be showing and hold the title view. That tells the info dialog
        // apart from the progress dialog shown while the lookup runs.
        assertTrue("info shown", host.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }));
    }

    /** A line of the info dialog, null when it is hidden. */
    private static String shown(int id) {
        // Call only while the info dialog is the latest dialog; another dialog gives a null view
        // here.
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Any visibility other than VISIBLE, such as GONE, counts as hidden and yields null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Tags a data source so that a retriever opened on an equal source returns the value for that
     * key.
     */
    private void tag(DataSource source, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    @Test
    public void clipsShowTheirTagsOrTheError() throws Exception {
        // The screen saves its playlist as JSON in the files folder; its "folder" entry is the
        // asset folder the clip paths are relative to.
        File saved = new File(host.app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
        String folder = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).getString("folder");
        DataSource clip;
        // The source is built from the asset's descriptor, offset and length. With the transform
        // in setUp, it matches what the screen's retriever sees for the same clip.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(folder + "/" + item(CLIP).uri)) {
            clip = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        tag(clip, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        tag(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Touba Choir");
        tag(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hours");
        tag(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        trackInfo(CLIP);
        String title = shown(R.id.title_text);
        // Some screens show the playlist title instead of the tag title, so either one passes.
        assertTrue("the tag's title, or the playlist's where the screen shows that: " + title, title.contains("Dawn") || title.equals(item(CLIP).title));
        assertEquals("Touba Choir", shown(R.id.artist_text));
        assertEquals("Hours", shown(R.id.album_text));
        assertEquals("2019", shown(R.id.year_text));
        // A clip is not a stream, so the stream status line stays hidden.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals(item(CLIP).description, shown(R.id.description_text));

        // Points row 1 at an asset that does not exist, so the retriever cannot open it.
        item(1).uri = "missing.wav";
        // The listed screens report the failure with a toast, and the test ends there for them.
        if (TOAST_FOR_A_CLIP_THAT_CANT_BE_OPENED.contains(screen.getSimpleName())) {
            choose(1, TRACK_INFO);
            assertTrue("the screen's error shown", host.await(() -> ShadowToast.getLatestToast() != null));
            return;
        }
        trackInfo(1);
        // With no tags read, the dialog falls back to the playlist's title and description and
        // hides every tag line.
        assertEquals("the clip's own title", item(1).title, shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("the clip's own description", item(1).description, shown(R.id.description_text));
    }

    @Test
    public void aRotationWhileAClipsInfoIsFetchedKeepsTheScreen() {
        // The lookup waits, so the rotation comes while the progress dialog is up.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        // Asking for info starts the lookup that the executor above never runs.
        choose(CLIP, TRACK_INFO);
        host.controller.recreate();
        // recreate replaces the activity, so the new instance is fetched before it is used.
        activity = host.controller.get();
        // As on a device, the progress dialog comes back and is prepared again; Robolectric's
        // recreate keeps no managed dialogs.
        activity.showDialog(3);
        host.settle();
        // The rotated screen must survive showing its progress dialog again without finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRemoteFileShowsWhatItsTagsGive() {
        // The remote source is keyed by its URL with empty headers, and only the artist tag is
        // given.
        tag(DataSource.toDataSource(item(REMOTE_FILE).uri, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
        trackInfo(REMOTE_FILE);
        // The tags have no title, so the playlist title "Sermon" is shown.
        assertEquals("untitled in its tags: the playlist's title", "Sermon", shown(R.id.title_text));
        assertEquals("Imam", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
        assertEquals("A recording on the web", shown(R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusAndAnUnreadableOneIsNotAskedAgain() {
        // The expected texts join their lines with the platform line separator, as the dialog
        // does.
        String s = System.lineSeparator();
        // The first ask fetches the page: listeners 12, unique 9, peak 40, maximum 100, bitrate
        // 128, and the song "Band - Song" appended under the title.
        trackInfo(STREAM);
        assertEquals("Live radio" + s + s + "Band - Song", shown(R.id.title_text));
        assertEquals("The stream is online." + s + "Listeners: 12 (9 unique)" + s + "Peak listeners: 40" + s
                + "Maximum listeners: 100" + s + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
        assertEquals(1, statusRequests.get());

        // From now on the server answers 404 with the same body.
        statusCode = 404;
        // The first ask after the 404 makes one more request, bringing the count to 2. The second
        // ask is answered without a request, so the count stays 2.
        for (int ask = 0; ask < 2; ask++) {
            trackInfo(STREAM);
            // Without a status the title has no song line and the description is shown instead.
            assertEquals("Live radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
            assertEquals("The station, live", shown(R.id.description_text));
            assertEquals("asked once more, then remembered", 2, statusRequests.get());
        }
    }

    @Test
    public void theMenuSharesATrack() {
        // Every row, whatever its kind, offers both track info and share.
        for (int position = 0; position < 4; position++) {
            List<Integer> groups = groups(position);
            assertTrue(groups.toString(), groups.contains(TRACK_INFO) && groups.contains(SHARE));
        }

        choose(REMOTE_FILE, SHARE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The share text is "Listening to ", the row title, a space and its URI.
        assertEquals("Listening to Sermon " + base + "sermon.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private List<Integer> groups(int position) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem menuItem : contextMenu(position))
            groups.add(menuItem.getGroupId());
        // Closes the menu without choosing anything, so the next row can be long-pressed.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return groups;
    }

    /** The screen's own setting for its ringtone, notification and alarm entries, as its constructor leaves it. */
    private boolean systemSoundsOn() throws Exception {
        // Takes the first declared boolean field whose name contains "ringtone" in any case, and
        // reads its value on the running activity.
        for (Field field : screen.getDeclaredFields()) {
            if (field.getType() == boolean.class && field.getName().matches("(?i)\\w*ringtone\\w*")) {
                field.setAccessible(true);
                return field.getBoolean(activity);
            }
        }
        throw new AssertionError("no ringtone setting in " + screen);
    }

    private void settingsWritable(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid. MODE_ERRORED makes the app unable to
        // write system settings.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answerStorageRequest(boolean granted) {
        // The last request must ask for external storage write access alone; the answer is then
        // delivered as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        if (granted)
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private String setting(String name) {
        // Reads a system setting through the app's resolver; null means it was never set.
        return Settings.System.getString(host.app.getContentResolver(), name);
    }

    @Test
    public void aTrackBecomesRingtoneNotificationOrAlarmOnceThePermissionsAreGiven() throws Exception {
        // The menu of row 0 decides which sound groups the screen offers.
        List<Integer> groups = groups(CLIP);
        boolean on = systemSoundsOn();
        // Groups 1, 2 and 3 (ringtone, notification, alarm) must all be present when the screen's
        // setting is on and all be absent when it is off.
        assertEquals(groups.toString(), Arrays.asList(on, on, on), Arrays.asList(groups.contains(1), groups.contains(2), groups.contains(3)));
        if (!on)
            return;

        // System settings first: the screen explains, then opens the system page for this app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Settings are refused first, so choosing ringtone starts with the screen's explanation
        // dialog.
        settingsWritable(false);
        choose(CLIP, 1);
        host.settle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The intent the screen started for a result is kept and replayed at the end of the test.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        // Writing is allowed before the result arrives, as if the user had turned it on in the
        // system page.
        settingsWritable(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        answerStorageRequest(true);
        // After the settings answer and the storage grant, the ringtone setting is written and a
        // toast names the sound.
        assertTrue(host.await(() -> setting(Settings.System.RINGTONE) != null));
        assertTrue(host.await(() -> activity.getString(R.string.sound_set, activity.getString(R.string.ringtone)).equals(ShadowToast.getTextOfLatestToast())));

        // Row 1 as notification sound: both permissions are already held, so no dialog comes
        // first.
        choose(1, 2);
        assertTrue("with both given, at once", host.await(() -> setting(Settings.System.NOTIFICATION_SOUND) != null));

        // A refusal leaves nothing pending: a later settings answer sets nothing.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Alarm on row 0 with storage denied makes the screen ask for storage again.
        choose(CLIP, 3);
        host.settle();
        answerStorageRequest(false);
        // Replays the earlier settings answer after the refusal, and the alarm setting must stay
        // unset.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        host.settle();
        assertNull(setting(Settings.System.ALARM_ALERT));
    }
}
