/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist, and reports each outcome as an in-process local
 * broadcast. Callers start the service with an action intent, and onHandleIntent dispatches on
 * that action; expand and save work on whatever currentPlaylist holds, so a load or
 * setCurrentPlaylist must come first. Every step goes through setStatus, which updates the field
 * that the broadcasts read and also persists the status name to shared preferences, where the
 * static readStatus, isLoading, isSaving and isExpanding helpers find it. A cancel intent is
 * caught on arrival in onStartCommand, which flags the loader and expander that the worker checks.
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

public class Audio67595_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.brirotec.touba.Audio67595.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brirotec.touba.Audio67595.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.brirotec.touba.Audio67595.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.brirotec.touba.Audio67595.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_PREFIX = "com.brirotec.touba.Audio67595.PlaylistManager.";
    private static final String ACTION_PLAYLIST_LOADED = "com.brirotec.touba.Audio67595.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio67595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio67595.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.brirotec.touba.Audio67595.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.brirotec.touba.Audio67595.PlaylistManager.broadcast.ERROR";
    private static final String SHARED_PREFS_NAME = "com.brirotec.touba.Audio67595.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent) both touch it; broadcastError and the NOT_LOADED broadcast read it, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives between requests and service instances and is shared with
     * getCurrentPlaylist and setCurrentPlaylist; a successful expand replaces it with the expanded
     * list.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach into it from the
     * main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio67595_PlaylistManager() {
        super("Audio67595_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which makes loadPlaylist skip the staleness check; the one-day
     * default in onHandleIntent applies only to intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio67595_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles the cancel action immediately instead of queueing it behind the
     * running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // on ACTION_CANCEL, flag the running loader and expander as cancelled
        // and stop the service
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still handed to the superclass, so it is also queued and later
        // reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max. age = 1 day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename skips loading altogether and is reported as
                // ERROR_LOADING through the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist list = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the result, so a cancelled load is reported as
                    // CANCELLED_LOADING through the error broadcast rather than as NOT_LOADED;
                    // loadPlaylist itself leaves the status at LOADING on cancel.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (list != null) {
                        if (list != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new list.
                            currentPlaylist = list;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        return;
                    } else {
                        // Playlist could not be loaded. This is not handled
                        // as an error, but the caller can check this event to
                        // generate a playlist from scratch.
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING. It is ERROR_LOADING
                        // when the loader rejected the file.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }

            if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist destPlayList, sourcePlaylist = currentPlaylist;
                // Expanding needs a playlist from an earlier load or setCurrentPlaylist; the
                // source supplies the id, title and metadata of the result.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.id;

                // Each id names a string array resource, and the four arrays are handed to
                // expand() in this order; an absent extra yields id 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs a filename: an empty one forces the flag off, while
                // a null one still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveInMemoryPlaylist = "".equals(filename) ? false : intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    destPlayList = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist == null) {
                        destPlayList = null;
                    } else {
                        final Resources res = getResources();
                        if (res == null) {
                            // Did not manage to get the resources
                            destPlayList = null;
                        } else {
                            // Id and title go through the constructor and the rest of the metadata
                            // is copied field by field, so the expanded list carries the source's
                            // id, title, url, description, author and category.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.url = sourcePlaylist.url;
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                destPlayList = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                destPlayList = null;
                            }
                        }
                    }
                }

                // Tested before the result, so a cancel that arrives during expand() is reported
                // as CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (destPlayList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notified with the expanded playlist, not the source one.
                    AudioService.onPlaylistExpanded(destPlayList);
                    // send local broadcast...
                    if (destPlayList != null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded list replaces the source as the current playlist, so a
                        // later ACTION_SAVE writes the expanded version.
                        currentPlaylist = destPlayList;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, destPlayList.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // Runs after the EXPANDED broadcast, so listeners get EXPANDED first and then
                    // a separate SAVED or ERROR broadcast.
                    if (saveInMemoryPlaylist) {
                        savePlaylist(destPlayList, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets the status again: SAVING, or ERROR_SAVING when there is no
                // current playlist or no filename.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Other components can read the playlist this service holds, or seed it so that expand and
     * save have a source without a load.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or rejected. The status
     * records which of these happened, except for cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the file's age is measured against the start of the
                // request, not against the moment reading finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // playlist won't be loaded if cancelled
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // the one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before now
                    // gives an age above the limit, so the status becomes STALE and null is
                    // returned; a limit of 0 turns the check off.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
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

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is rejected with ERROR_SAVING before any
        // loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field with one that wraps the playlist to write; onDestroy
        // sees the SAVING status and leaves this loader running instead of cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Lets callers that have only a Context query the status without a service instance; returns
     * UNKNOWN when nothing was ever stored. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREFKEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report busy while an
     * expand runs.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // persist the status so that it can be read via readStatus()
        saveStatusPreference(PREFKEY_STATUS, status);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after setStatus returns the
     * new value.
     */
    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * This prefix begins every action and broadcast name of this service, but not the extra keys,
     * which start differently.
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends whatever status is current, so callers set the failure status first; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service's Context is usable only from onCreate on; every
        // broadcast method depends on this field.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader wraps the playlist being written and is not
        // cancelled; otherwise a pending or running loader is marked cancelled.
        if (status == PlaylistStatus.SAVING) {
            // a running save is not cancelled
        } else if (loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, as long as it is still pending or
        // running.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
