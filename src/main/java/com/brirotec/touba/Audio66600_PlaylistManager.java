/*
 * Runs playlist loading, expansion from resource string arrays, and saving on the IntentService
 * worker thread, one queued request at a time, and reports each outcome through local broadcasts.
 * Each step records a PlaylistStatus both in the instance field and in a private SharedPreferences
 * file, so static helpers such as isLoading can answer from any ContextWrapper without reaching
 * the service. The last loaded or expanded playlist is kept in a static field that SAVE and EXPAND
 * read, so an expand or save depends on an earlier load, expand or setCurrentPlaylist. Cancel
 * requests are caught in onStartCommand on the main thread and mark the loader or expander, and
 * onHandleIntent checks those marks when work returns.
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

public class Audio66600_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.brirotec.touba.Audio66600.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.brirotec.touba.Audio66600.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.brirotec.touba.Audio66600.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.brirotec.touba.Audio66600.PlaylistManager.action.CANCEL";

    /**
     * Shared by every instance and by static callers; replaced after a successful load or expand,
     * read by EXPAND as its base and by SAVE as what to write, and null until one of those or
     * setCurrentPlaylist sets it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The trailing dot matters: the preferences file name is this prefix minus its last character,
     * "com.brirotec.touba.Audio66600.PlaylistManager".
     */
    public static String getPrefix() {
        return "com.brirotec.touba.Audio66600.PlaylistManager.";
    }

    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Extras use a prefix without the "Audio66600" part
    public static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent uses them on the worker thread; both stay set after their
     * request ends, so later checks can see an older loader or expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name, so the status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and not cleared in this class, so once true every later LOAD on
     * this instance ends as CANCELLED_LOADING and every later EXPAND with a current playlist stops
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the framework runs before any intent is handled, so the
     * broadcast helpers use it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;


    public Audio66600_PlaylistManager() {
        super("Audio66600_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio66600_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the read is cancelled, fails, finds the file stale, missing or unreadable.
     * On cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            PlaylistStatus status;
            try {
                // Taken before the read, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;
                }
                // Example: with maxAgeMs 86,400,000 and a file stamped 90,000,000 ms before now,
                // age exceeds the limit and the result is STALE; a stamp later than now gives a
                // negative age, also STALE.
                long age = now - loader.timestamp;
                if (maxAgeMs > 0L && (age < 0L || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // AudioService gets the playlist here, before onHandleIntent stores it as current
                // and broadcasts PLAYLIST_LOADED.
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnf) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must use the same file name and "STATUS" key as saveStatus. Static so callers can read
        // the state with their own context; a stored string that is not a PlaylistStatus name
        // makes valueOf throw IllegalArgumentException.
        final SharedPreferences sharedPreferences =
                wrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast carrying the filename; only a completed write gives SAVED and
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus status;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The status is set before broadcasting because broadcastError sends the current status
        // name.
        status = PlaylistStatus.ERROR_SAVING;
        setStatus(status);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field this instance reads and the preferences that the static isLoading,
     * isSaving and isExpanding read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes before returning, and callers run on the worker thread, so the
                // status is stored before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * filename and playlist id are added only when not null, so LOAD and SAVE errors carry a
     * filename and EXPAND errors a playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving; an expand can be followed by
        // a save.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = readStatus(wrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, except a save in progress
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist result;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day in milliseconds, 24 * 3600 * 1000 = 86,400,000, which fits in an int.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 3600 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                result = loadPlaylist(filename, maxAgeMs);

                // Any of three signals marks the request cancelled: the cancel flag, the loader's
                // state, or the expander's, which may be left over from an earlier EXPAND on this
                // instance.
                boolean cancelled = this.cancelled;
                if (!cancelled && loader != null) {
                    boolean b = loader.isCancelled();
                    cancelled = b;
                }
                if (!cancelled && expander != null) {
                    boolean b = expander.isCancelled();
                    cancelled = b;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else if (result != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored as current before sending, so receivers that call getCurrentPlaylist
                    // see the new playlist.
                    setCurrentPlaylist(result);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set even when there is no current playlist, so isLoading and isSaving report
                // busy until the error below is written.
                setStatus(PlaylistStatus.EXPANDING);

                String resultId = null;
                Resources resources;
                // Read once into a local so the whole expand works from one base even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    resultId = basePlaylist.id;
                    result = null;
                    // Each id defaults to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for 0, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This is the instance cancel flag, so a cancel that arrived earlier stops the
                    // expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist == null
                            || (resources = getResources()) == null) {
                        result = null;
                    } else {
                        // The new playlist keeps the base playlist's id and title, and the lines
                        // below copy its description, artwork, url and author.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                            expander.description = basePlaylist.description;
                            expander.artwork = basePlaylist.artwork;
                            expander.url = basePlaylist.url;
                            expander.author = basePlaylist.author;
                            result = expander.expand(files, titles, descriptions, trackTypeNames)
                                    .build();
                        }
                    }
                    // This local shadows the cancel flag and looks only at the expander's own
                    // state.
                    boolean cancelled = expander != null &&
                            expander.isCancelled();
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (result != null) {
                        // EXPANDED is stored, AudioService is told, the playlist becomes current
                        // and is broadcast, and only then may the save run, moving the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded result.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(result);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    }
                } else {
                    // resultId is still null here, so the error broadcast has neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, resultId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Written here and again inside savePlaylist; a null current playlist or missing
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist savingPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(savingPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander while onHandleIntent is still busy; the cancel intent itself is still queued
        // and does nothing there.
        if ((intent != null && ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the framework to stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
