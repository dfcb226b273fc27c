/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step also writes a PlaylistStatus under the
 * key "STATUS" in private SharedPreferences, so other components can query progress through
 * readStatus, isLoading, isExpanding and isSaving. A successful load or expansion replaces the
 * static sharedPlaylist, which getCurrentPlaylist exposes and which the expand and save actions
 * read. A cancel is caught in onStartCommand on the main thread, where it sets a volatile flag and
 * cancels the active loader or expander. onDestroy cancels loading and expanding the same way but
 * lets a save finish.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio67526_PlaylistManager extends IntentService {
    /**
     * Request actions dispatched by onHandleIntent; CANCEL is also acted on earlier, in
     * onStartCommand.
     */
    static final String AUDIO_ACTION_LOAD = "com.brirotec.touba.Audio67526.PlaylistManager.action.LOAD";
    static final String AUDIO_ACTION_EXPAND = "com.brirotec.touba.Audio67526.PlaylistManager.action.EXPAND";
    static final String AUDIO_ACTION_SAVE = "com.brirotec.touba.Audio67526.PlaylistManager.action.SAVE";
    static final String AUDIO_ACTION_CANCEL = "com.brirotec.touba.Audio67526.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager; ERROR and PLAYLIST_NOT_LOADED carry the
     * current status name in EXTRA_STATUS.
     */
    static final String AUDIO_ERROR = "com.brirotec.touba.Audio67526.PlaylistManager.broadcast.ERROR";
    static final String AUDIO_PLAYLIST_SAVED = "com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String AUDIO_PLAYLIST_LOADED = "com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String AUDIO_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String AUDIO_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent extras: the max age is a long in milliseconds, the resource ids are string-array ids
     * that default to 0 when absent, and SAVE_AFTER_EXPANDING is a boolean.
     */
    static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MSECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds only the "STATUS" entry written by
     * saveStatus.
     */
    private static final String PREFS_NAME = "com.brirotec.touba.Audio67526.PlaylistManager";

    // the static shared Playlist
    private static Playlist sharedPlaylist;
    /**
     * Set in onCreate; every broadcast helper dereferences it, so they are only usable after
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read these from the main thread while
     * onHandleIntent assigns and runs them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel in onStartCommand and not cleared in this class, so it stays true for every
     * later load or expand handled by the same service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for EXTRA_STATUS in broadcasts; setStatus keeps it
     * and the stored value in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio67526_PlaylistManager() {
        super("Audio67526_PlaylistManager");
    }

    static public final String getPrefix() {
        return "com.brirotec.touba.Audio67526.PlaylistManager.";
    }

    /**
     * Stores the enum's name so readStatus can rebuild it with valueOf; if the preferences or the
     * editor are null the status is silently not persisted.
     */
    private final void saveStatus(final String key, final PlaylistStatus value) {
        final ContextWrapper cw = this;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call on another thread sees the new status
        // once this returns.
        editor.commit();
    }

    private final void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, failed or was
     * cancelled; the reason is left in status for the caller to broadcast.
     */
    private final Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        final ContextWrapper cw = this;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so time spent in load is not counted toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(cw, filename);

            // If the loader was cancelled without failing, neither branch runs and status stays
            // LOADING; onHandleIntent then reports the cancellation.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // a non-positive maxAge disables the staleness check
                boolean mustCheck = (maxAge > 0);
                // A timestamp in the future (negative age) also counts as expired; e.g. with
                // maxAge 86400000 and a file saved 90000000 ms ago, age exceeds maxAge and the
                // result is STALE.
                boolean mustExpire = (age < 0) || (age > maxAge);
                if (mustCheck && mustExpire) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // AudioService is notified here, but sharedPlaylist is only replaced later, in
                // broadcastPlaylist.
                playlist = loader.getPlaylist(cw);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this handler has to stay
            // ahead of the general one to report NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Validates its inputs, then writes the playlist through a PlaylistLoader and broadcasts SAVED
     * or ERROR with the filename.
     */
    private final void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        final ContextWrapper cw = this;

        // Stored in the loader field so onStartCommand can reach it; onDestroy leaves it alone
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(cw, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static so any context can poll progress; returns UNKNOWN when nothing is stored, and valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    final static PlaylistStatus readStatus(final ContextWrapper cw) {
        final PlaylistStatus DEFAULT_VALUE = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", DEFAULT_VALUE.name()));
        }
        return DEFAULT_VALUE;
    }

    /**
     * Builds an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(AUDIO_ACTION_LOAD, null, context, Audio67526_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Receivers tell failure causes apart by EXTRA_STATUS; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(AUDIO_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastSaved(final String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(AUDIO_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    static final boolean isExpanding(final ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static final boolean isLoading(final ContextWrapper cw) {
        PlaylistStatus savedStatus = readStatus(cw);
        return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand request can end with savePlaylist.
     */
    static final boolean isSaving(final ContextWrapper cw) {
        PlaylistStatus savedStatus = readStatus(cw);
        return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Plain static field with no synchronization; loads, expansions and setCurrentPlaylist all
     * overwrite it.
     */
    static final Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static final void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (AUDIO_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // abort in-progress loading and expanding; a save is left to finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent a Playlist Intent to process. Valid actions include "load", "expand",
     *          and "save"
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, so requests are handled strictly
        // one after another.
        if (intent != null) {
            final String action = intent.getAction();
            if (AUDIO_ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so an empty filename moves it straight to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the default is one day (86400000 ms). createLoadIntent
                // sends 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, (24 * 60 * 60 * 1000L));
                // Both null and empty filenames are rejected before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a successful load. The playlist is dropped and FRESH is
                // overwritten, although AudioService.onPlaylistLoaded has already been called.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        broadcastPlaylist(filename, loadedPlaylist);
                    }
                } else {
                    // Status here can be STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(AUDIO_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (AUDIO_ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded before the shared-playlist check, so a missing playlist
                // ends as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is read once into a local, so a concurrent setCurrentPlaylist
                // cannot change it partway through expansion.
                Playlist expandedPlaylist = null, shared = sharedPlaylist;
                String sharedId = null;
                if (shared != null) {
                    sharedId = shared.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // An absent resource id extra gives 0, which Resources.getStringArray rejects with
                // NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables the save, but a null one does not; a null filename
                // with SAVE_AFTER_EXPANDING true reaches savePlaylist and ends as ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this request started stops it before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, shared.id);
                    return;
                } else if (shared != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the volatile field so a cancel or onDestroy can call cancel()
                        // while expand runs; author, description, source and category are copied
                        // from the shared playlist.
                        expander = new Playlist.PlaylistExpander(shared.id, shared.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = shared.author;
                            expander.description = shared.description;
                            expander.source = shared.source;
                            expander.category = shared.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel during expansion wins over a built
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sharedId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the expanded playlist.
                    // broadcastExpandedPlaylist then swaps it in as the shared one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastExpandedPlaylist(expandedPlaylist);
                    }
                    // savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING,
                    // replacing EXPANDED in the stored status.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sharedId);
                }
            } else if (AUDIO_ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = sharedPlaylist;
                savePlaylist(playlist, filename);
            } else if (AUDIO_ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Used only for a successful, uncancelled load; the broadcast carries the filename and the
     * playlist id.
     */
    private void broadcastPlaylist(String filename, Playlist playlist) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(AUDIO_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before the broadcast, so receivers that call
        // getCurrentPlaylist see the new one.
        sharedPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(AUDIO_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastPlaylist, the shared playlist is replaced before sending, so receivers
        // calling getCurrentPlaylist get the expanded one.
        sharedPlaylist = playlist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

}
