/*
 * These tests run SetRingtoneService on the intent a screen sends and check the result through the
 * content resolver and Settings.System. setAs() calls onHandleIntent directly on the test thread,
 * then idles the main looper so the single local broadcast arrives. registered() and content()
 * follow the URI stored in a setting to its media store row and its bytes. A local server returns
 * TRACK for paths ending in /song.mp3 and a 404 for all other paths under /music/. Tests then
 * cover download, offline cache copy and failure.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService run on the intent the screens send it: the track is copied into the media
 * store, in the folder of its sound type, and made that default; a broadcast tells how it went.
 * Remote files come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The bytes the server sends for song.mp3; the media store copy must equal them exactly.
     */
    private static final byte[] TRACK = "ID3 remote track bytes".getBytes();

    private Context context;
    private HttpServer server;
    private String base;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/", exchange -> {
            // Any other path, such as missing.mp3 or gone/offline.mp3, gets a 404 with no body.
            boolean found = exchange.getRequestURI().getPath().endsWith("/song.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found)
                    out.write(TRACK);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
        // Only the success and error actions are registered, so setAs's count of one covers both
        // outcomes.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Registering null removes the cache the offline test registered, so later tests don't
        // find its entry.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Runs the service on the intent a screen sends for item, and returns its broadcast. */
    private Intent setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
        broadcasts.clear();
        // The service is created but not started; calling onHandleIntent directly makes the work
        // finish before the next line.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        // Each outcome broadcast must echo the requested sound type.
        assertEquals(type, broadcasts.get(0).getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 0));
        return broadcasts.get(0);
    }

    /** The default the setting names, as the media store holds it: name, title, folder and flags. */
    private String[] registered(String setting) {
        Uri uri = Uri.parse(Settings.System.getString(context.getContentResolver(), setting));
        // Columns come back in this order: display name, title, relative path, then the ringtone,
        // notification, alarm and music flags; getString returns the flags as "0" or "1".
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_MUSIC}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = cursor.getString(i);
            return row;
        }
    }

    private byte[] content(String setting) throws Exception {
        Uri uri = Uri.parse(Settings.System.getString(context.getContentResolver(), setting));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachSoundTypeGetsItsFolderFlagAndDefault() throws Exception {
        AudioItem item = new AudioItem(base + "song.mp3", "Evening song", "", AudioItem.TrackType.FILE);
        // Types 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types. Each goes
        // to its own folder and sets only its own flag, and the music flag stays 0.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setAs(item, "Audio65990", 1).getAction());
        // The display name is the URL's last path segment, and the title comes from the item.
        assertArrayEquals(new String[]{"song.mp3", "Evening song", "Ringtones", "1", "0", "0", "0"},
                registered(Settings.System.RINGTONE));
        assertArrayEquals(TRACK, content(Settings.System.RINGTONE));

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setAs(item, "Audio65990", 2).getAction());
        assertArrayEquals(new String[]{"song.mp3", "Evening song", "Notifications", "0", "1", "0", "0"},
                registered(Settings.System.NOTIFICATION_SOUND));

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setAs(item, "Audio65990", 4).getAction());
        assertArrayEquals(new String[]{"song.mp3", "Evening song", "Alarms", "0", "0", "1", "0"},
                registered(Settings.System.ALARM_ALERT));
        assertArrayEquals(TRACK, content(Settings.System.ALARM_ALERT));
    }

    @Test
    public void remoteFileKeptOfflineIsCopiedFromTheCache() throws Exception {
        // The server answers this path with 404, so a success can only come from the cached file.
        String uri = base + "gone/offline.mp3";
        AudioCacheMap cache = new AudioCacheMap(10, null);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // The file is written where the cache maps the URI and marked downloaded, which is what
        // the service's offline lookup sees.
        File cached = new File(cache.getFilePath(uri));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "cached bytes".getBytes());
        cache.setDownloaded(uri, true);

        Intent result = setAs(new AudioItem(uri, "Offline", "", AudioItem.TrackType.FILE), "Audio65990", 2);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
        assertArrayEquals("cached bytes".getBytes(), content(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void unreadableTrackIsAnErrorAndSetsNothing() {
        AudioItem item = new AudioItem(base + "missing.mp3", "Missing", "", AudioItem.TrackType.FILE);
        // missing.mp3 returns 404, so the service broadcasts ACTION_ERROR. The alarm setting stays
        // unset and no row is left in the external audio table.
        assertEquals(SetRingtoneService.ACTION_ERROR, setAs(item, "Audio65990", 4).getAction());
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
