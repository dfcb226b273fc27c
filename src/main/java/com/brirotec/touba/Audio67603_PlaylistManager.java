/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by an action string built from ACTION_PREFIX. onHandleIntent dispatches them: LOAD
 * reads a file through Playlist.PlaylistLoader, EXPAND builds a new playlist from resource string
 * arrays with Playlist.PlaylistExpander, and SAVE writes the static currentPlaylist to a file.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static
 * readStatus and is* helpers can check progress through any ContextWrapper. Results and failures
 * go out as local broadcasts, and a CANCEL intent is caught in onStartCommand to stop the running
 * loader or expander.
 */
package com.brirotec.touba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues each started intent and hands them one by one to onHandleIntent on a single
 * worker thread, so load, expand and save never overlap within one instance.
 */
public class Audio67603_PlaylistManager extends IntentService {

    public Audio67603_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("Audio67603_PlaylistManager");
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies it into its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand; nothing shown resets it, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so that onStartCommand and onDestroy, on the main thread, can cancel
     * whichever loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate; every broadcast from this service goes through it, so only receivers
     * registered with LocalBroadcastManager in the same process get them.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Actions and broadcast names are this prefix plus a suffix, while extra keys use a separate
     * "com.brirotec.touba.PlaylistManager.extra." prefix, so receivers must match those exact
     * strings.
     */
    private static final String ACTION_PREFIX = "com.brirotec.touba.Audio67603.PlaylistManager.";

    /**
     * Key under which persistStatus stores the enum name and readStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * The prefix without its trailing dot, giving "com.brirotec.touba.Audio67603.PlaylistManager".
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist skip its age
     * check because of the maxAge <= 0 test.
     */
    static Intent createLoadIntent(Context context, String filename) {
        String action = ACTION_PREFIX + "action.LOAD";
        Intent intent = new Intent(action, null, context, Audio67603_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, too old or unreadable, or when the loader is
     * cancelled or has failed. Only the missing, stale, failed and I/O error cases set a status
     * here; otherwise the status keeps its earlier value.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist resultingPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Shadows the field; failures are collected here and applied once after the try, so
            // each failing load makes a single setStatus call.
            PlaylistStatus status = null;
            try {
                // Taken before the load, so the time spent loading does not add to the file's
                // computed age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = currentTime - loader.timestamp;
                    // Age check example: with maxAge of one day (86,400,000 ms) and a timestamp
                    // two days back, fileAge is 172,800,000, so the result is STALE; a timestamp
                    // in the future gives a negative age and is also STALE unless maxAge <= 0.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        resultingPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation or sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(resultingPlaylist);
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                } else if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return resultingPlaylist;
    }

    /**
     * Reads the status written by persistStatus, possibly from another component; a missing key
     * gives UNKNOWN, and valueOf needs the stored text to be an exact PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusString = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * currentPlaylist is static, so whatever is set here is shared with every service instance and
     * is what later SAVE and EXPAND requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio67603_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, null filename or empty filename skips the save; for example, filename
        // "" leaves saved false and leads to ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field, and onDestroy does not cancel the loader while
            // the status is SAVING, so a save in progress is left to finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for rejected arguments and for an IOException from save, so both cases
        // report the same ERROR_SAVING status.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each transition updates both copies: the field for this instance and shared preferences for
     * readStatus callers elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        String action = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so every caller sets the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        String action = ACTION_PREFIX + "broadcast.ERROR";
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading and as saving in the helpers below, so only this check
     * tells expansion apart.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onHandleIntent call, since every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress load or expand operation; an in-progress save is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Cancels by setting the loader's state directly, the same way a CANCEL intent does in
            // onStartCommand.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // This literal equals ACTION_PREFIX + "action.LOAD", the action set by
            // createLoadIntent.
            if (("com.brirotec.touba.Audio67603.PlaylistManager.action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so readers see a load in
                // progress even for requests that fail right away.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                // A missing max-age extra falls back to one day; intents from createLoadIntent
                // always carry 0, meaning no limit.
                long maxAge = intent.getLongExtra(
                        "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a cancel that lands after a successful
                    // load still reports CANCELLED_LOADING, even though loadPlaylist already set
                    // FRESH and notified AudioService.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            String broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
                            broadcastIntent.setAction(broadcastAction);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver reacting to PLAYLIST_LOADED
                            // can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast failure
                        Intent broadcastIntent = new Intent();
                        String broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
                        broadcastIntent.setAction(broadcastAction);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING, also when the
                        // loader failed without throwing.
                        broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename ends here without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (("com.brirotec.touba.Audio67603.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist stored by an earlier load or set through
                // setCurrentPlaylist; with none, it reports ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // A missing resource id extra gives 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty test, since "".equals(null) is false; the
                    // flag then depends only on the extra, and savePlaylist rejects the null name
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(
                                    "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // A CANCEL received earlier stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source playlist's id, title and metadata, so
                            // the expanded playlist carries them over.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while expand was running; the partial result
                    // is not broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before currentPlaylist is replaced and the
                            // PLAYLIST_EXPANDED broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                String broadcastAction = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
                                broadcastIntent.setAction(broadcastAction);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // The save runs only after the EXPANDED broadcast, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("com.brirotec.touba.Audio67603.PlaylistManager.action.SAVE").equals(action)) {
                // SAVING is set here and again inside savePlaylist, and null playlist or filename
                // checks happen there.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if (("com.brirotec.touba.Audio67603.PlaylistManager.action.CANCEL").equals(action)) {
                // Nothing to do here; onStartCommand() handles cancelling.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancelling is done here rather than in onHandleIntent() so that it takes effect
        // while a load or expand operation is still running.
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may still be inside a load or expand, which
            // is why the loader and expander fields are reached from here.
            if (ACTION_PREFIX.concat("action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on to IntentService and queued, and onHandleIntent
        // treats it as a no-op.
        int mode = super.onStartCommand(intent, flags, startId);
        return mode;
    }

    /**
     * Static, so the playlist outlives each service instance and is shared by every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
}
