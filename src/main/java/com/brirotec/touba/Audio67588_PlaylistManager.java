/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * file through Playlist.PlaylistLoader and rejects it when it is older than a maximum age, EXPAND
 * builds a new playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. The static currentPlaylist is the hand-off between these actions:
 * LOAD and EXPAND replace it, and EXPAND and SAVE read it. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so static helpers can query it from any context.
 * Outcomes go out as local broadcasts carrying the status, filename or playlist id. CANCEL is
 * caught in onStartCommand on the main thread, so it reaches a running loader or expander without
 * waiting in the queue.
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

/**
 * An {@link IntentService} that loads, saves and "expands"
 * playlists in the background and reports the results
 * as local broadcasts.
 */
public class Audio67588_PlaylistManager extends IntentService
{
    /**
     * Shared prefix for the action and broadcast names below; the extra keys are spelled out with
     * a different prefix and do not use it.
     */
    public static String getPrefix() {
        return "com.brirotec.touba.Audio67588.PlaylistManager.";
    }

    /**
     * Request actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    final private static String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    final private static String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    final private static String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    final private static String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; receivers match on these exact
     * strings, and ERROR and PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    final private static String ACTION_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    final private static String ACTION_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    final private static String ACTION_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    final private static String ACTION_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    final private static String ACTION_ERROR =
            getPrefix() + "broadcast.ERROR";

    final private static String EXTRA_FILENAME =
            "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    /**
     * Staleness limit for LOAD in milliseconds; when it is absent onHandleIntent uses one day, and
     * a value of zero or less accepts any age.
     */
    final private static String EXTRA_MAX_AGE_MILLISECS =
            "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // If SAVE_AFTER_EXPANDING is true, FILENAME should also be included
    // or no saving will take place
    final private static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // These are used to determine how to expand a playlist
    final private static String EXTRA_FILES_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    final private static String EXTRA_TITLES_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    final private static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final private static String EXTRA_TRACK_TYPES_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    final private static String EXTRA_STATUS =
            "com.brirotec.touba.PlaylistManager.extra.STATUS";
    final private static String EXTRA_PLAYLIST_ID =
            "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";

    final private static String STATUS_SETTING = "STATUS";

    // Status of the last operation; it is also kept in the
    // shared preferences so that it can be read statically
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast helper depends on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the state of
     * these objects while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent, and checked by LOAD after loading and by EXPAND before reading
     * resources.
     */
    private volatile boolean cancelled;

    /**
     * The field is updated first so that broadcastError, which reads the field, reports the new
     * value, and saveStatus then writes the preference copy synchronously.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        saveStatus(STATUS_SETTING, status);
    }

    /**
     * Builds an explicit LOAD intent for this service that overrides the one-day default maximum
     * age in onHandleIntent, so a stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio67588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 disables the check for a stale playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Writes the enum name to the private preferences file; commit() writes synchronously, so
     * readStatus sees the value once setStatus returns. A null preferences object or editor is
     * skipped silently.
     */
    private void saveStatus(String statusSetting, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(
                "com.brirotec.touba.Audio67588.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusSetting, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Works from any ContextWrapper, such as an activity, because the status lives in shared
     * preferences; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.brirotec.touba.Audio67588.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_SETTING)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // Status checks based on the status kept in the shared preferences
    static boolean isExpanding(ContextWrapper contextWrapper) {

        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING also counts as loading, so isLoading is true during both LOAD and EXPAND.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING also counts as saving, whether or not the expand intent asked to save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public Audio67588_PlaylistManager() {

        super("Audio67588_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop any loading or expanding still in progress
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Returns null when the playlist is cancelled, failed, stale, missing or unreadable. If open
     * leaves the loader cancelled, no status is set here and the caller's LOADING remains; if it
     * leaves the loader failed, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // The new loader replaces the field before loading, so onStartCommand and onDestroy can
        // cancel this particular load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The time is taken before load, so the age below is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
                    // age is 3600000 and the playlist is FRESH; a timestamp 90000000 ms earlier
                    // gives STALE, and a timestamp later than now gives a negative age and also
                    // STALE.
                    Long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less skips the age test entirely.
                    if (maxAgeMillis <= 0 ||
                            (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent updates
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {

                        // A stale playlist is discarded, so the caller sends PLAYLIST_NOT_LOADED
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {

                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {

                // Caught before the general IOException, of which it is a subclass, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {

                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // The error status is set once after the try, covering both the failed-loader path and
            // the exceptions.
            if (errorStatus != null) {

                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Sets SAVING, writes through a PlaylistLoader wrapping the playlist, then sets SAVED or
     * ERROR_SAVING and broadcasts; a null playlist, or a null or empty filename, skips SAVING and
     * goes straight to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        Boolean success = true;
        if (playlist == null || filename == null || "".equals(filename)) {

            success = false;
        } else {

            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel targets this saver; onDestroy skips
            // it because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
            } catch (IOException e) {

                success = false;
                e.printStackTrace();
            }
        }
        if (success) {

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status held in the field at call time, so each caller sets the status before
     * calling; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called on the worker thread once per queued intent; unknown actions and null intents do
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is set before validation, so isLoading is true from the moment this
                // intent starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                playlist = null;

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns; a cancelled expander left
                    // over from an earlier EXPAND on this instance also makes the load count as
                    // cancelled.
                    if (cancelled ||
                            ((loader != null && loader.isCancelled()) ||
                                    (expander != null && expander.isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {

                            if (playlist != null) {

                                Intent successIntent = new Intent();
                                successIntent.setAction(ACTION_PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist see the loaded playlist.
                                currentPlaylist = playlist;
                                successIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                successIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(successIntent);
                            }
                        } else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(
                                    ACTION_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here was set by loadPlaylist, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING makes isLoading, isSaving and isExpanding all true until a later
                // status replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field; the expanded result replaces it only after
                // success.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String fullCurrentPlaylistId = sourcePlaylist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename: an empty filename forces false,
                    // while a null filename keeps the flag and later makes savePlaylist report
                    // ERROR_SAVING.
                    Boolean saveAfterExpanding =
                            ("".equals(filename) ? false :
                                    intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    // An earlier CANCEL stops the expand before any resources are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fullCurrentPlaylistId);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source playlist's id and title, and the
                            // fields set below copy its url, author, category and description into
                            // the result.
                            expander =
                                    new Playlist.PlaylistExpander(
                                            sourcePlaylist.id,
                                            sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                expander.url = sourcePlaylist.url;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                expander.description = sourcePlaylist.description;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrived during expansion
                    // discards the result.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fullCurrentPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, before currentPlaylist is
                            // replaced by it.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {

                                Intent successIntent = new Intent();
                                successIntent.setAction(
                                        ACTION_PLAYLIST_EXPANDED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                successIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(successIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the status moves on to
                            // SAVING and then to SAVED or ERROR_SAVING, and each save outcome
                            // sends its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, fullCurrentPlaylistId);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each intent arrives, before the intent joins the worker
        // queue, so a CANCEL takes effect while earlier work is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state directly, as in onDestroy, but here
                // this applies even to a loader used for saving.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still passed to the superclass and queued, and onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
