/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a file and makes the
 * result the static current playlist. EXPAND builds a larger playlist from that current one using
 * four string-array resources and can chain into a save. SAVE writes the current playlist to a
 * file. Every status change is mirrored into private SharedPreferences so the static isLoading,
 * isExpanding and isSaving checks can read it from any context, while a CANCEL intent is handled
 * in onStartCommand on the calling thread and flags the running loader or expander.
 */
package com.brirotec.touba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio67587_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and the static accessors. LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it. Unless setCurrentPlaylist was called, a SAVE before any successful LOAD or
     * EXPAND finds null and ends in ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class resets it to false for the instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The last status set by this instance. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its name, and onDestroy checks it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio67587_PlaylistManager() {
        super("Audio67587_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent without this extra gets 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brirotec.touba.Audio67587.PlaylistManager.action.LOAD", null, context, Audio67587_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null unless a playlist was read. The status then holds STALE, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING when the loader is cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before load, so age runs from the loader's timestamp to the
                // start of the read. Example: with maxAgeMillis 86400000 and a timestamp 90000000
                // ms before now, age is 90000000, which exceeds the limit, so the status becomes
                // STALE and null is returned. A timestamp in the future gives a negative age and
                // counts as stale too.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent makes the playlist
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by writeStatus, so it reflects the latest change made by any
     * instance. UNKNOWN is returned when nothing was stored; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brirotec.touba.Audio67587.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This prefix matches the action and broadcast names only. The extra keys use the shorter
     * "com.brirotec.touba.PlaylistManager." prefix.
     */
    public static String getPrefix() {
        return "com.brirotec.touba.Audio67587.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist and broadcasts PLAYLIST_SAVED on
     * success. A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; code outside this instance sees
     * only the persisted one.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.Audio67587.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status name, which tells receivers which step failed or
     * was cancelled; the filename and playlistId extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.ERROR");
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts as loading here.
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts here as well, so during an expansion isLoading, isSaving and
        // isExpanding all return true.
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so onHandleIntent depends on onCreate having
        // run first, which IntentService guarantees.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A running save is left alone; any other loader work is cancelled
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled even while a save runs, because the status check above covers
        // only the loader.
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio67587.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // from the moment the intent is handled.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Three cancellation sources are checked: the service flag set by CANCEL, the
                    // loader state, and an expander still held from an earlier EXPAND. Any one of
                    // them turns the outcome into CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory("android.intent.category.DEFAULT");
                            // The loaded playlist becomes current only on this path, so later
                            // EXPAND and SAVE intents work on it.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loaded);
                            return;
                        }
                        // A null result without cancellation lands here, and the STATUS extra
                        // tells STALE, NOT_FOUND and ERROR_LOADING apart.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory("android.intent.category.DEFAULT");
                        notLoaded.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", this.status.name());
                        notLoaded.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoaded);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ("com.brirotec.touba.Audio67587.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is read into a local once, so a setCurrentPlaylist call during
                // expansion does not change which playlist is expanded.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    int filesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so a save can still be requested, and
                    // savePlaylist then ends in ERROR_SAVING. An empty filename never triggers a
                    // save.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes author, description, category and source from
                                // the playlist being expanded; its id and title came through the
                                // constructor.
                                Playlist.PlaylistExpander activeExpander = this.expander;
                                activeExpander.author = source.author;
                                activeExpander.description = source.description;
                                activeExpander.category = source.category;
                                activeExpander.source = source.source;
                                expanded = activeExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A cancel during expansion overrides any result it returned, and the current
                    // playlist is left unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // The current playlist is replaced before the optional save, so the saved
                        // playlist and the current one are the same object.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // Without a save the status stays EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // With no current playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.brirotec.touba.Audio67587.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE always uses the current playlist; the intent supplies only the filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a worker that
        // is busy with an earlier intent. The intent is still passed to super and queued, but
        // onHandleIntent ignores its action.
        if (!(intent == null || !"com.brirotec.touba.Audio67587.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
            // expander still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
