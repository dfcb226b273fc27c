/*
 * Runs one job per intent on the IntentService worker: onHandleIntent opens the source through
 * open, copies it into a new media store entry through save, then sets that entry as the system
 * default for the type. The outcome is always reported with one local broadcast.
 */
package com.brirotec.touba;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled clip, or the cached copy of a remote file, else the file itself) into
 * the media store, in the public folder for its sound type, and makes it the default ringtone
 * (type 1), notification sound (2) or alarm sound (4). Broadcasts RINGTONE_SET or ERROR, each with
 * the type.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.brirotec.touba.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.brirotec.touba.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.brirotec.touba.SetRingtoneService.ERROR";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and switches only after every step succeeds, so any failure
        // below leaves ERROR; the type is attached either way.
        Intent result = new Intent(ACTION_ERROR);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        // The stream is closed whether or not save succeeds; a null item fails here and is caught
        // below like any other error.
        try (InputStream in = open(item, folder)) {
            // The stored file name is the URI's last segment, so "clips/bell.mp3" is saved as
            // "bell.mp3".
            Uri uri = save(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set sound type " + type, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // A non-empty folder prefixes the asset path: folder "clips" and uri "bell.mp3" open
        // "clips/bell.mp3".
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cached copy is used only if the cache lists it and its file still exists on disk;
        // otherwise the URL is read over the network.
        if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists())
            return new FileInputStream(cache.getFilePath(item.uri));
        return new URL(item.uri).openStream();
    }

    /**
     * Registers the copy with the media store, in the public folder of its sound type, and writes
     * it there.
     */
    private Uri save(InputStream in, String name, String title, int type) throws IOException {
        // Notification maps to the notifications folder, alarm to the alarms folder, and every
        // other type, ringtone included, to the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // "bell.mp3" gives extension "mp3" and type audio/mpeg; an unknown or missing extension
        // yields null, replaced by audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three sound flags is true for the types handled above, and the entry
        // is marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From API 29 the store places the file by relative folder; older versions need the
        // absolute path in DATA, so the folder is created first.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null insert means no entry was made; throwing sends the ERROR broadcast.
        if (uri == null)
            throw new IOException("The media store refused " + name);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } catch (IOException | RuntimeException e) {
            // The half-written entry is removed before rethrowing so no partial file stays
            // registered.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }
}
