/*
 * Loads, expands and saves the app's current playlist in the background, one request at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts.
 * onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions. LOAD and SAVE delegate to
 * loadPlaylist and savePlaylist, while EXPAND builds a new playlist from the current one plus
 * string-array resources and can then save it. A successful result goes into the static
 * sharedPlaylist, which other classes read through getCurrentPlaylist. Each status change goes
 * through updateStatus, which also writes it to shared preferences, so the static isLoading,
 * isSaving and isExpanding checks work without a service instance.
 */
package com.brirotec.touba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio69058_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any single service instance; successful LOAD and EXPAND replace it,
     * and getCurrentPlaylist and setCurrentPlaylist expose it to other classes.
     */
    private static Playlist sharedPlaylist;
    /**
     * Written by a CANCEL intent in onStartCommand on the main thread and read on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The current worker objects are kept in fields so that onStartCommand and onDestroy can
     * cancel them while onHandleIntent is still busy with them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the latest status, which the broadcasts report; readStatus reads the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio69058_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio69058_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored. The stored value is an enum name, so valueOf maps it
     * back, and a string that is not a PlaylistStatus name would make valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.brirotec.touba.Audio69058.PlaylistManager", 0);
        // The preferences file name must match the one used in saveStatusPreference.
        if (!(prefs == null || !prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast names in this class begin with this prefix, but the extra keys use
     * a different one.
     */
    public static String getPrefix() {
        return "com.brirotec.touba.Audio69058.PlaylistManager.";
    }

    /**
     * Keeps the field and the persisted copy in step. commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatusPreference("STATUS", this.status);
    }

    /**
     * Receivers learn which failure occurred from the STATUS extra, so updateStatus must run
     * before this. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion counts as loading, and below as saving as well, since EXPAND may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brirotec.touba.Audio69058.PlaylistManager.action.LOAD", null, context,
                Audio69058_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a copy of any age is
        // accepted; without this extra, onHandleIntent would default to 86400000 ms, which is 24
        // hours.
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the loader finished without failure or cancellation and the
     * copy is young enough. Failure paths return null with a status saying why (NOT_FOUND,
     * ERROR_LOADING or STALE); a cancelled load leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp two days before now, age
                    // is 172800000, which is over the limit, so STALE. A timestamp in the future
                    // gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename and an IOException all end at ERROR_SAVING plus an
     * error broadcast; only a successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // A loader built around an existing playlist does the writing; storing it in the field
            // lets the cancel paths see it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it; local
        // broadcasts stay inside this app's process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Marks the loader cancelled only when no save is under way and the loader is running or
        // pending, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; the volatile fields let onStartCommand
        // interrupt it from the main thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio69058.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An absent or empty filename fails before any file access.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a cancel that arrived mid-load replaces whatever
                // status loadPlaylist set.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The STATUS extra tells receivers why, for example STALE or NOT_FOUND.
                    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Published before the broadcast so receivers can fetch it with
                    // getCurrentPlaylist.
                    sharedPlaylist = playlist;
                    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if ("com.brirotec.touba.Audio69058.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The base is whatever LOAD or setCurrentPlaylist last stored; without one there
                // is nothing to expand.
                Playlist playlist = sharedPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so the error broadcasts name the base playlist.
                String basePlaylistId = playlist.id;
                // Each id must name a string-array resource; the default 0 names none.
                int filesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string check, so save can be true; savePlaylist
                // then reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist newPlaylist = null;
                if (this.cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] basePlaylistFilenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The new playlist inherits folder, url, description and author from
                            // the base.
                            this.expander.key = playlist.folder;
                            this.expander.url = playlist.url;
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            newPlaylist = this.expander.expand(basePlaylistFilenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand takes precedence over a built result.
                if (this.expander != null && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (newPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast, as in LOAD.
                        sharedPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        // This moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
                        // EXPANDED is not the final persisted status when saving.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if ("com.brirotec.touba.Audio69058.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself; this saves whatever playlist is current.
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME"));
            } else if ("com.brirotec.touba.Audio69058.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Caught here because onStartCommand runs on the main thread even while onHandleIntent is
        // busy with an earlier intent.
        if (intent != null && "com.brirotec.touba.Audio69058.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation for any worker still
            // running or pending.
            stopSelf();
        }
        // super still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.Audio69058.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }
}
