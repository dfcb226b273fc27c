/*
 * Runs playlist work in the background, one queued request at a time: loading a playlist file,
 * expanding the current playlist from string-array resources (optionally saving the result), and
 * saving the current playlist. Each step records its status twice, in the status field and in
 * private shared preferences, and reports the outcome as a local broadcast. Other components can
 * poll that status through the static readers. The loaded or expanded playlist is kept in a static
 * field, so an EXPAND or SAVE request only has something to work on after a successful LOAD or a
 * setCurrentPlaylist call. Cancellation arrives through onStartCommand on the main thread. It sets
 * flags that the worker thread checks after each long step.
 */
package com.brirotec.touba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous {@link Playlist} tasks
 * like loading it from a file, expanding it and saving it.
 * <p>Results are reported through local broadcasts, and the current status
 * is kept in the shared preferences.</p>
 */
public class Audio73878_PlaylistManager extends IntentService {
    /**
     * Equal to getPrefix() + "action.CANCEL", but written out in full, so it must be edited by
     * hand if the prefix changes.
     */
    public static final String ACTION_CANCEL = "com.brirotec.touba.Audio73878.PlaylistManager.action.CANCEL";

    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Extras use the "com.brirotec.touba.PlaylistManager.extra." prefix, not getPrefix(). Senders
     * and receivers must use these constants rather than building keys from the prefix.
     */
    public static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra to pass maximum age in milliseconds of the file to load.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAMES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TRACKS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance. It is written after a successful load or
     * expansion, and by setCurrentPlaylist. EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Used both for loading and, wrapped around a playlist, for saving. onStartCommand and
     * onDestroy can therefore reach either one.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * The expander executing while this service is running.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set when a cancel request has been received.
     */
    private volatile boolean cancelled = false;

    /**
     * Default constructor.
     */
    public Audio73878_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio73878_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the age check in loadPlaylist, so any readable file is accepted
     * however old it is. A LOAD intent sent without this extra falls back to 24 hours instead.
     */
    static Intent createLoadIntent(@NonNull Context context, @NonNull String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73878_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audio73878_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds the file stale, missing or unreadable.
     * After a cancel the status stays as the caller set it (LOADING); a failure that raises no
     * exception sets ERROR_LOADING. Example: maxAge 86400000 and a file fetched 25 h ago gives
     * 90000000 > 86400000, so the status becomes STALE.
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A timestamp in the future gives a negative age and fails the test. For
                    // example, 1000 ms ahead gives -1000, which is not >= 0, so the status becomes
                    // STALE.
                    long fileAgeMilliseconds = (currentTime - loader.timestamp);
                    // If no max-age constraint or it passes the test ...
                    if (maxAgeMilliseconds <= 0L || ((fileAgeMilliseconds >= 0) && (fileAgeMilliseconds <= maxAgeMilliseconds))) {
                        // The status is set to FRESH and AudioService is notified before
                        // onHandleIntent sends BROADCAST_LOADED.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed()) errorStatus = PlaylistStatus.ERROR_LOADING;
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass. The broader catch handles every other read error.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Each error path only records errorStatus, so the status is written once, here, after
            // the try block.
            if (errorStatus != null) setStatus(errorStatus);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(@NonNull ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // This preferences file name and the "STATUS" key must match those used in writeStatus, or
        // readers will always see UNKNOWN.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brirotec.touba.Audio73878.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * Returns the current {@link Playlist} if any.
     *
     * @return the current Playlist if any or null otherwise.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(@NonNull ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(@NonNull ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so an expansion makes both
        // methods return true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(@NonNull ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix() {
        // Used while the class is being initialised to build the action and broadcast names, so
        // the value must stay a constant.
        return "com.brirotec.touba.Audio73878.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, because every broadcast goes through
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if needed and leaving Android do the job.
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The loader is cancelled by setting its state field directly; the load code is
            // expected to check that state.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the expander if needed.
        if (this.expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename is checked, so even a rejected request
                // moves the status through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio73878_PlaylistManager.EXTRA_FILENAME);
                // Defaults to 24 hours when the extra is absent. A value of zero or less disables
                // the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                if (TextUtils.isEmpty(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Do not send the result broadcasts if the task is cancelled.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast, so receivers calling
                        // getCurrentPlaylist already see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, so receivers can tell NOT_FOUND,
                    // STALE and ERROR_LOADING apart.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist basePlaylist = getCurrentPlaylist();
                // EXPAND needs a playlist from an earlier load. Without one, the request ends at
                // once with ERROR_EXPANDING.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured here so that the error broadcasts sent after expansion can
                // still name the base playlist.
                final String playlistId = basePlaylist.id;
                // All four extras must name string-array resources. An absent extra reads as 0,
                // which is not a valid resource id.
                int fileNamesId = intent.getIntExtra(EXTRA_FILENAMES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TRACKS_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string blocks saving. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING. For example, a null filename
                // with the save flag true gives true && true, and the save then fails.
                boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The flag can be set by onStartCommand on the main thread while this request
                // waits in the queue.
                if (cancelled) {
                    // Expansion was cancelled before it started.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Only the id and title go to the constructor. The author, category,
                        // description and artwork are copied from the base playlist afterward.
                        this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (this.expander != null) {
                            String[] fileNames = resources.getStringArray(fileNamesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            this.expander.author = basePlaylist.author;
                            this.expander.category = basePlaylist.category;
                            this.expander.description = basePlaylist.description;
                            this.expander.artwork = basePlaylist.artwork;
                            // The arrays are passed in this order: file names, titles,
                            // descriptions, track types.
                            expandedPlaylist = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expansion is caught here, after expand returns, and
                // the result is discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    // Abort if the expander was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // The order is: set EXPANDED, notify AudioService, replace currentPlaylist,
                    // broadcast, then optionally save. A save therefore moves the status on to
                    // SAVING and then to SAVED or ERROR_SAVING within the same request.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist repeats the SAVING status. With no current playlist, it ends with
                // ERROR_SAVING.
                savePlaylist(Audio73878_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        // A missing playlist and a null or empty filename both end here. broadcastError leaves out
        // the filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigning the field lets onDestroy see this loader. Because the status is SAVING,
        // onDestroy leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts, and the preferences feed the static readers
        // used by other components, so both are updated together.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(@NonNull String key, @NonNull PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.brirotec.touba.Audio73878.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, @Nullable String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so each caller sets the error status before calling
        // this method, as every call site here does.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Overridden to cancel the current service and currently running tasks
     * like {@link com.brirotec.touba.Playlist.PlaylistExpander expand}
     * and {@link com.brirotec.touba.Playlist.PlaylistLoader load}
     * when an intent with action {@link #ACTION_CANCEL} is received.
     *
     * @param intent  Intent received
     * @param flags   Additional data about this start request
     * @param startId Identifier of this start request
     * @return the value returned by the superclass
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent may be busy on the
                // worker thread. The flags set here are only observed at that thread's next check.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
