package com.brirotec.touba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.brirotec.touba.Playlist.PlaylistExpander;
import com.brirotec.touba.Playlist.PlaylistLoader;
import com.brirotec.touba.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves {@link Playlist}s and
 * reports the results with local broadcasts.
 */
public class Audio67611_PlaylistManager extends IntentService {

    /**
     * Actions, broadcasts and the preferences file name all derive from this prefix. The
     * preferences file is this prefix without its trailing dot.
     */
    private static final String PREFIX = "com.brirotec.touba.Audio67611.PlaylistManager.";

    /**
     * Name of the playlist file.
     */
    private static final String FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    /**
     * ID of the {@link Playlist} concerned.
     */
    private static final String PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * String array resource ID of the {@link Playlist}'s files.
     */
    private static final String FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    /**
     * String array resource ID of the {@link Playlist}'s titles.
     */
    private static final String TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * String array resource ID of the {@link Playlist}'s descriptions.
     */
    private static final String DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * String array resource ID of the {@link Playlist}'s track types.
     */
    private static final String TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum number of milliseconds old the saved {@link Playlist} can be
     * for loading to succeed. Zero or less means no limit.
     */
    private static final String MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Whether the {@link Playlist} should be saved after being expanded.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
    /**
     * Shared preference key under which the current status is stored.
     */
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms (24 hours). This applies only when a LOAD intent has no
     * MAX_AGE_MILLISECS extra.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;

    /**
     * Static, so the playlist outlives a single intent and service instance and is shared with
     * getCurrentPlaylist() and setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistLoader playlistLoader;

    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * Creates an intent that makes this service load the {@link Playlist}
     * saved in the named file, however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(LOAD, null, context, Audio67611_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        // Must be a long: getLongExtra falls back to the 24-hour default for a value stored as an
        // int. Zero turns the age check off.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String LOAD = PREFIX + "action.LOAD";
    private static final String EXPAND = PREFIX + "action.EXPAND";
    private static final String SAVE = PREFIX + "action.SAVE";
    private static final String CANCEL = PREFIX + "action.CANCEL";
    private static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";


    /**
     * The name given to super() names the IntentService worker thread.
     */
    public Audio67611_PlaylistManager() {
        super("Audio67611_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Loads the {@link Playlist} saved in the named file if it was saved no
     * more than maxAgeMillisecond milliseconds ago.
     *
     * @param filename             Name of the file to load the {@link Playlist} from.
     * @param maxAgeMilliseconds   Maximum number of milliseconds old the {@link Playlist}
     *                             can be. A value of zero or less means the {@link Playlist}
     *                             will be loaded no matter how old the saved file is.
     * @return loaded {@link Playlist}, or null if there was a problem reading
     * the file, the file did not exist, the file was older than
     * maxAgeMilliseconds old, or the loading was cancelled or interrupted.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        /*
         * The playlistLoader is kept in a field so that onDestroy() or a
         * cancel request can stop it.
         */
        playlistLoader = new PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Taken before the read, so the time spent reading does not count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // When cancelled, this returns null without setting a status; onHandleIntent decides
            // what to report. A failed read sets ERROR_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long ageMilliseconds = now - playlistLoader.timestamp;
                // A negative age (saved time later than now) counts as stale as well. Neither case
                // is checked when maxAgeMilliseconds is zero or less.
                if (maxAgeMilliseconds > 0
                        && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one in saveStatus(), e.g.
        // "com.brirotec.touba.Audio67611.PlaylistManager".
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREFERENCE)) {
            // valueOf() throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * @param currentPlaylist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio67611_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name reports ERROR_SAVING. broadcastError() then leaves out the FILENAME
        // extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while status is SAVING, so onDestroy() leaves it running.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted, because the static isLoading()/isSaving()/isExpanding() read preferences, not
        // this field.
        saveStatus(STATUS_PREFERENCE, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String preference, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putString(preference, status.name());
            // commit() writes before returning, so the stored status is current before any
            // broadcast that follows.
            editor.commit();
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus() first.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * @return whether the Playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return whether the Playlist is being loaded or expanded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }


    /**
     * @return whether the Playlist is being saved or expanded
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expansion may end with a save.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /*
     * (non-Javadoc)
	 *
	 * @see android.app.Service#onCreate()
	 */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
	 *
	 * @see android.app.Service#onDestroy()
	 */
    @Override
    public void onDestroy() {
        /*
         * Stop any loading or expanding still in progress, unless a save is
         * running.
         */
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
	 *
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (LOAD.equals(action)) {
            // LOADING is stored before the filename is validated, so an empty name goes LOADING
            // then ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            final long maxAgeMilliseconds = intent.getLongExtra(
                    MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Cancellation is checked before the null playlist, so a cancelled load reports
            // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers calling getCurrentPlaylist() get this
                    // playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(FILENAME, filename);
                    localIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                Intent localIntent = new Intent();
                localIntent.setAction(PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS sent is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                localIntent.putExtra(STATUS, status.name());
                localIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            }
        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a concurrent setCurrentPlaylist() cannot swap the
            // playlist mid-expansion.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = sourcePlaylist.id;

			/*
             * Parse the intent extras.
			 */
            Playlist expandedPlaylist;
            // All four extras must be string-array resource IDs. The default 0 is never a valid
            // resource ID.
            int filesId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int typesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String saveAsFilename = intent.getStringExtra(FILENAME);
            // An empty filename turns saving off. A null filename with SAVE_AFTER_EXPANDING still
            // reaches savePlaylist(), which reports ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(saveAsFilename) ? false
                    : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError( null, sourcePlaylist.id);
                expandedPlaylist = null;
                return;
            } else if (sourcePlaylist == null) {
                expandedPlaylist = null;
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    // Stored in the field so a CANCEL handled on the main thread can stop it while
                    // build() runs.
                    playlistExpander = new PlaylistExpander(sourcePlaylist.id,sourcePlaylist.title);
                    if (playlistExpander == null) {
                        expandedPlaylist = null;
                    } else {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] tracksTypes = resources.getStringArray(typesId);

                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.category = sourcePlaylist.category;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.artwork = sourcePlaylist.artwork;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, tracksTypes).build();
                    }
                }
            }

            // Cancellation takes priority over any result the expander returned.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers see the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    localIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
                if (saveAfterExpanding) {
                    // Saving runs on this worker thread after the PLAYLIST_EXPANDED broadcast. It
                    // sets SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, saveAsFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError( null, playlistId);
            }
        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current. A null one reports ERROR_SAVING.
            Playlist playlistToSave = currentPlaylist;
            String filename = intent.getStringExtra(FILENAME);
            savePlaylist(playlistToSave, filename);
        } else if (CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    /*
     * (non-Javadoc)
	 *
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, because onHandleIntent runs intents one at a
        // time and would see it only after the work it should stop. The intent is still queued and
        // reaches the empty CANCEL branch. cancelled is only ever set to true, so later intents to
        // this instance are treated as cancelled.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
