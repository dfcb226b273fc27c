/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * reports each result as a local broadcast and records progress as a PlaylistStatus. A LOAD reads
 * a Playlist through Playlist.PlaylistLoader, rejects it when it is older than the allowed age,
 * and keeps it in a static field. An EXPAND rebuilds that stored playlist from four string-array
 * resources with Playlist.PlaylistExpander and can save the result, while a SAVE writes the stored
 * playlist to a file. Every status change is also committed to shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any context. A CANCEL intent is
 * acted on in onStartCommand, which flags the running loader and expander while a job is still in
 * progress.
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

public class Audio66596_PlaylistManager extends IntentService {
    /**
     * Name of the shared-preferences file that holds the status, and the root of the broadcast and
     * command action names below.
     */
    private static final String PREFIX = "com.brirotec.touba.Audio66596.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.brirotec.touba.PlaylistManager";
    private static final String BROADCAST_ACTION_PREFIX = PREFIX + ".broadcast.";
    private static final String PLAYLIST_BROADCAST_ACTION_PREFIX = PREFIX + ".action.";
    private static final String PREF_STATUS = "STATUS";

    // notifications
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    // commands
    private static final String ACTION_LOAD = PLAYLIST_BROADCAST_ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_BROADCAST_ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_BROADCAST_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_BROADCAST_ACTION_PREFIX + "CANCEL";

    /**
     * Written by the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives a single service instance: LOAD, EXPAND and
     * setCurrentPlaylist store it, and later EXPAND and SAVE jobs and getCurrentPlaylist read it.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Loader of the current load or save job; onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
     * accepted; a LOAD intent without this extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio66596_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio66596_PlaylistManager() {
        super("Audio66596_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing or unreadable, with the status recording why.
     * If open reports a cancel it returns before any status is set, so the caller's LOADING
     * remains; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        boolean success = false;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // Captured before load, so the age is measured from the start of this call and a
                // slow read does not add to it.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns here without setting a status; onHandleIntent then sees
                // the loader's cancel flag.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    return playlist;

                long age = now - playlistFile.timestamp;
                // With a limit of 86400000 ms (one day), a file stamped 90000000 ms ago is STALE,
                // and a timestamp later than now gives a negative age and is STALE too; a limit of
                // zero or less skips this test.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist here, before onHandleIntent sends the
                // LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
                success = true;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached without success after an exception, because every other early exit
            // returns, so errorStatus here is NOT_FOUND or ERROR_LOADING.
            if (!success)
                setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Reads the last status committed by saveStatus and returns UNKNOWN when none is stored; a
     * stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFIX,
                MODE_PRIVATE);
        if (sharedPrefs == null ||
                !sharedPrefs.contains(PREF_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * exceptionOccurred starts true, so a null playlist, a null or empty filename and an
     * IOException all end in ERROR_SAVING and an error broadcast; only a completed save clears it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean exceptionOccurred = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                exceptionOccurred = false;
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (exceptionOccurred) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Status changes go through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent commandIntent = new Intent();
        commandIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        commandIntent.addCategory(Intent.CATEGORY_DEFAULT);
        commandIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(commandIntent);
    }

    /**
     * The key parameter shadows the constant of the same name, and its one caller, setStatus,
     * passes that constant. commit writes synchronously, so readStatus calls made after it returns
     * see the new value.
     */
    private void saveStatus(String PREF_STATUS, PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFIX , MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which failure or cancellation occurred; filename and
     * id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent commandIntent = new Intent();
        commandIntent.setAction(BROADCAST_ERROR);
        commandIntent.addCategory(Intent.CATEGORY_DEFAULT);
        commandIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            commandIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            commandIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(commandIntent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both checks
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is marked cancelled unless a save is under way, so a save is left to
        // finish; a pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE jobs
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading is true for the whole job, even when a
                // missing filename then turns it into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals outranks the load result, so a cancelled job
                    // reports CANCELLED_LOADING even when a playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            this.expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent commandIntent = new Intent();
                            commandIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            commandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Kept in the static field so a later EXPAND or SAVE works on this
                            // playlist.
                            Audio66596_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            commandIntent.putExtra(EXTRA_FILENAME, filename);
                            commandIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(commandIntent);
                        }
                    } else {
                        Intent commandIntent = new Intent();
                        commandIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        commandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        commandIntent.putExtra(EXTRA_STATUS, status.name());
                        commandIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(commandIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the static playlist from an earlier LOAD or setCurrentPlaylist. Without
                // one it reports ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    String playlistId = loadedPlaylist.id;
                    // A missing resource-id extra defaults to 0, which getStringArray cannot
                    // resolve and answers with Resources.NotFoundException, so callers must supply
                    // all four ids.
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because !"".equals(null) is true, and
                    // savePlaylist then rejects it with ERROR_SAVING; an empty filename turns
                    // saving off.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // The flag is read once before expanding; a cancel that arrives during the
                    // expand is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String[] descriptions =
                                        resources.getStringArray(
                                                descriptionsResId);
                                String[] titles =
                                        resources.getStringArray(
                                                titlesResId);
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;

                                expander.category = loadedPlaylist.category;
                                expander.artwork = loadedPlaylist.artwork;
                                // The arrays are passed as files, titles, descriptions,
                                // trackTypes, which is not the order in which they are read above.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander outranks a playlist that build may still have returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Update status
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent commandIntent = new Intent();
                            commandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            commandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stored one, so a following SAVE
                            // writes the expanded version.
                            Audio66596_PlaylistManager.loadedPlaylist = playlist;
                            commandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(commandIntent);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Here loadedPlaylist is the static field,
                // so this saves whatever the last LOAD, EXPAND or setCurrentPlaylist stored, and a
                // null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a CANCEL reaches the
            // running job at once instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation of any
                // pending or running loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
