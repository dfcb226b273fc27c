/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a process-wide static field, and reports each outcome by local
 * broadcast. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read progress
 * from any component without binding to the service. A load reads a file, rejects it when it is
 * older than the requested maximum age, and makes it the current playlist. An expand builds a new
 * playlist from the current one plus four string-array resources and may then save it, while a
 * save writes the current playlist to a named file. Expand and save therefore need the current
 * playlist set first, by a load, an expand or setCurrentPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, so they reach a running loader or expander instead of waiting
 * in the queue.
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
 * An {@link IntentService} subclass for loading, saving, & generating playlists.
 * Requests to load, save & expand are handled on a background worker thread.
 */
public class Audio65988_PlaylistManager extends IntentService {

    // region Fields

    private static final String STATUS_KEY = "STATUS";
    /**
     * Mirror of the last status passed to setStatus; volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile   PlaylistStatus   status;
    /**
     * Volatile since onStartCommand sets it on the main thread and onHandleIntent reads it on the
     * worker; nothing clears it, so later loads and expands handled by the same instance are
     * reported as cancelled.
     */
    private volatile   boolean          cancelled; // set once a cancel request arrives
    /**
     * Loader of the most recent load or save, kept so onStartCommand and onDestroy can mark it
     * CANCELLED while the worker is inside it.
     */
    private volatile   Playlist.PlaylistLoader   loader;
    /**
     * Expander of the most recent expand, kept for the same cancellation path.
     */
    private volatile   Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance within the process; expand and save read it,
     * and load and expand replace it.
     */
    private static     Playlist         currentPlaylist;
    /**
     * Set in onCreate, which IntentService runs before any onHandleIntent call, so the broadcast
     * helpers can rely on it.
     */
    private            LocalBroadcastManager broadcaster;

    // endregion

    // region Constructor(s)

    public Audio65988_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio65988_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; nothing is written until the first setStatus,
        // so readStatus still returns what an earlier instance last stored.
        status = PlaylistStatus.UNKNOWN;
    }

    // endregion

    // region Helpers

    private static final String KEY_PREFIX = "com.brirotec.touba.Audio65988.PlaylistManager.";
    /**
     * The status is persisted in this private preferences file under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.brirotec.touba.Audio65988.PlaylistManager";

    /**
     * Returns UNKNOWN when no status has been stored yet; this class only ever stores
     * PlaylistStatus names under STATUS_KEY, so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            ret = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Broadcast actions are this prefix plus "broadcast." plus a name, so a receiver can filter on
     * getPrefix() + "broadcast.PLAYLIST_LOADED".
     */
    public static String getPrefix() {
        return KEY_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age check, so this intent loads the file however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio65988_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expand in progress counts as both loading and saving, since it may end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Loads the specified playlist file, only if not older than specified maxAge.
     * If the file is older than maxAge, the STALE status is set and null is returned.
     *
     * @param fileName
     * @param maxAge : The maximum playlist file age in milliseconds at which the file is considered usable.
     * To always load, supply either a zero or a negative value for maxAge.
     * @return The loaded playlist, or null if it is stale, was not loaded or any exception occurred.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Stored in the field before loading so a cancel from onStartCommand or onDestroy can
        // reach this loader mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled loader that has not failed falls through with the status still
                // LOADING and null is returned; onHandleIntent then reports the cancellation.
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    long fileAge = now - loader.timestamp; // this is how old the file is
                    // Example with the default one day: a file stamped 90,000,000 ms ago has
                    // fileAge 90,000,000 > 86,400,000, so it is STALE; a timestamp in the future
                    // gives a negative age and is STALE too.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService learns of the playlist here, before onHandleIntent
                        // broadcasts it.
                        Playlist ret = loader.getPlaylist(this); setStatus(PlaylistStatus.FRESH); // Builds Playlist object
                        AudioService.onPlaylistLoaded(ret);
                        return ret;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Memory and preferences are updated together; callers set the status before broadcastError,
     * which copies the current status into the error intent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, this.status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            // commit() writes synchronously on the worker thread, so the status is stored before
            // the next step runs.
            if (editor != null) { editor.putString(key, status.name()); editor.commit(); }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id are added only when known, so receivers must handle either
     * being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, such as ACTION_SAVE with no current playlist, or a missing or empty
        // filename fails at once with ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(fileName, null); return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader for writing and replaces the loader field; because the
        // status is SAVING, onDestroy leaves this loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                // SAVED and the saved broadcast follow only a save that returned without an
                // IOException.
                setStatus(PlaylistStatus.SAVED); broadcastSaved(fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(fileName, null);
            }
        }
    }

    // endregion

    // region Service lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is not interrupted on destroy; any other pending or running load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) { // cancel any load operation that was started but is still running
                if (loader.isPending() || loader.isRunning()) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; } // stop
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) { // cancel any expand operation that was started but is still running
            if (expander.isPending() || expander.isRunning()) { expander.cancel(); }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Both the loader and the expander are marked, so whichever is in use sees
                // isCancelled() at its next check.
                if (loader   != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;}
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still queued for onHandleIntent, where a cancel does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // override default caching strategy for this file with the given intent property.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, DAY_IN_MILLISECS);

                // A missing or empty filename fails before any loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(fileName, null); return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Checked after loadPlaylist returns, so a cancellation during the load overrides
                // whatever status loadPlaylist set, FRESH included.
                if (cancelled ||
                    (  loader != null &&  loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(fileName, null); return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The broadcast carries only the id; the object stays in the static field,
                        // where expand and save find it.
                        currentPlaylist = playlist; // keep a reference to it for this service process
                        bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bcastIntent);
                    }
                } else { // the file was missing, stale or unreadable
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(bcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                final Playlist playlistToExpand = currentPlaylist; // get a reference, but we won't make any changes to it

                if (playlistToExpand != null) {

                    final String playlistId = playlistToExpand.id;

                    // string array resources the playlist is expanded from
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing one keeps the flag as sent,
                    // and savePlaylist then fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(fileName) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the expand before any work is done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistToExpand.id); return;
                    } else if (playlistToExpand != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // The new playlist keeps the id, title, description, author, artwork
                            // and url of the current one and takes its tracks from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                // All four ids must be supplied; with the default 0,
                                // getStringArray throws Resources.NotFoundException.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expander.url = playlistToExpand.url;
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A null expander, when there are no resources, passes this test with a null
                    // playlist and ends as ERROR_EXPANDING; a cancelled expander ends as
                    // CANCELLED_EXPANDING whatever it built.
                    if (expander == null || ! expander.isCancelled()) {

                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Later expands and saves now work on the expanded playlist.
                                currentPlaylist = playlist; // update our reference to the current playlist
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save runs within this same worker call and moves the status from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) savePlaylist(playlist, fileName);
                        } else { // could not expand
                            setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId);
                        }

                    } else { // the expander was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist reads currentPlaylist, so a save with none set reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    // endregion

    // region Constants

    private static final long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Actions
     */

    private static final String ACTION_LOAD   = "com.brirotec.touba.Audio65988.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = "com.brirotec.touba.Audio65988.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.brirotec.touba.Audio65988.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.brirotec.touba.Audio65988.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts
     */

    private static final  String BROADCAST_PREFIX           = KEY_PREFIX + "broadcast.";
    private static final  String ACTION_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final  String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final  String ACTION_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final  String PLAYLIST_SAVED    = "PLAYLIST_SAVED";
    private static final  String ACTION_PLAYLIST_SAVED      = BROADCAST_PREFIX + PLAYLIST_SAVED;
    private static final  String ERROR             = "ERROR";
    private static final  String ACTION_ERROR      = BROADCAST_PREFIX + ERROR;

    /** Common broadcast and action extras */

    private static final String EXTRA_PREFIX      = "com.brirotec.touba.PlaylistManager.extra.";
    /**
     * The same extra keys are used in incoming request intents and in outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME    = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS      = EXTRA_PREFIX + "STATUS";
    /**
     * Read as a long; 0 or less disables the age check, and a missing value means one day.
     */
    private static final String EXTRA_MAX_AGE_MSECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** ACTION extras */

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Each holds the int id of a string-array resource passed to the expander.
     */
    private static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** BROADCAST extras */

    // The Playlist that was loaded or expanded
    private static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "PLAYLIST_ID";

    // endregion Constants

}
