/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through a PlaylistStatus, kept both in a field and in shared
 * preferences, and through local broadcasts whose actions share getPrefix. The static
 * currentPlaylist links the steps: LOAD stores the loaded playlist there, EXPAND reads it and
 * replaces it with the expanded one, and SAVE writes whatever it holds, so a load or
 * setCurrentPlaylist must come first. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, by setting volatile flags that the worker checks. AudioService is told directly about
 * loaded and expanded playlists.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists
 * in the background.
 */
public class Audio67599_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast action below starts with this prefix, so getPrefix lets
     * receivers match them all; the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.brirotec.touba.Audio67599.PlaylistManager.";
    private static final String ACTION_LOAD = "com.brirotec.touba.Audio67599.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brirotec.touba.Audio67599.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brirotec.touba.Audio67599.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brirotec.touba.Audio67599.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.brirotec.touba.Audio67599.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the preferences file that holds the last status under the key "STATUS", readable
     * through readStatus whether or not the service is running.
     */
    private static final String PREFS_AUDIO_SERVICE = "com.brirotec.touba.Audio67599.PlaylistManager";

    /**
     * Replaced for every load and save, so cancel and onDestroy act on the most recent one;
     * volatile because onStartCommand and onDestroy touch it from the main thread while the worker
     * runs.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; null until a load, an expand or
     * setCurrentPlaylist stores one.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a CANCEL intent; once it is true in this instance, a LOAD result is reported as
     * CANCELLED_LOADING and EXPAND stops before reading any resources.
     */
    private volatile boolean cancelled;
    /**
     * Needed to send broadcasts within the app
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * broadcastError and the not-loaded broadcast copy this value's name, so setStatus must be
     * called before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio67599_PlaylistManager() {
        super("Audio67599_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent addressed to this class; the zero age it carries overrides
     * the one-day default applied in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio67599_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //No age limit: accept a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the read is cancelled, fails, is stale, is missing or throws; status
        // records which, except that a cancel leaves the caller's LOADING status.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before the load, so time spent reading the file does not count
                // towards its age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (! (playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long fileDataAge = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86400000, a timestamp two hours back gives an age
                    // of 7200000 and FRESH, while 25 hours back gives 90000000 and STALE. A
                    // timestamp later than now gives a negative age, which is stale unless
                    // maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0 || ((fileDataAge >= 0 && fileDataAge <= maxAgeMillis))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is informed here, before onHandleIntent checks for
                        // cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus, so any component with a context can query it without
     * binding to the service; gives UNKNOWN when nothing has been stored. The stored string is
     * converted back with valueOf, so it must be the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_AUDIO_SERVICE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent works on, without
     * loading it from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio67599_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Handle action Save in the provided background thread with the provided
     * parameters. Saves the provided playlist with the provided filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input ends as ERROR_SAVING without touching storage; the error broadcast
        // carries whatever filename was given.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save goes through a new loader that wraps the playlist, and this loader becomes the
        // one that cancel and onDestroy see; onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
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

    /**
     * Updates memory and preferences together so readStatus in other components agrees with the
     * broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so the value is stored before the
     * broadcast that follows setStatus is sent.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_AUDIO_SERVICE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both methods return true
     * during an expansion.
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
        // Every outcome is broadcast through this instance, so it must exist before any intent is
        // handled; onCreate runs before onHandleIntent.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a save
        // in flight is left to finish. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so readStatus reports a load even
            // for a request that fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age: one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (null != filename && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The result counts as cancelled if the CANCEL flag, the loader or an expander
                // left from an earlier intent says so; a playlist or not-loaded broadcast is sent
                // only otherwise.
                if (! cancelled &&
                        (playlistLoader == null || ! playlistLoader.isCancelled()) &&
                        (playlistExpander == null || ! playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared one before the broadcast, so
                            // a receiver that calls getCurrentPlaylist sees it.
                            Audio67599_PlaylistManager.currentPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(bcastIntent);
                        }
                    } else {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(bcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND works on the shared currentPlaylist; without one it ends with ERROR_EXPANDING
            // and an error broadcast that carries no ids.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (playlistToExpand != null) {
                playlistId = playlistToExpand.id;
                // These four extras are resource ids of string arrays for files, titles,
                // descriptions and track types, which are read below with getStringArray and
                // passed together to expand.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename other than the empty string; a
                // null filename passes this test and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (! "".equals(filename)) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel received before expansion begins ends here with CANCELLED_EXPANDING,
                // before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the source playlist's id and title and
                            // copies its other metadata, so the expanded playlist keeps them.
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.category = playlistToExpand.category;
                            playlistExpander.artwork = playlistToExpand.artwork;
                            expandedPlaylist =
                                    playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked first, so an expander cancelled part way reports
                // CANCELLED_EXPANDING even if it produced a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before it replaces
                    // currentPlaylist and is broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio67599_PlaylistManager.currentPlaylist = expandedPlaylist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcaster.sendBroadcast(bcastIntent);
                    }
                    // The save runs on the same worker thread after the broadcast and moves the
                    // status on to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVE writes the shared currentPlaylist, so it fails with ERROR_SAVING when none has
            // been loaded, expanded or set.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio67599_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent; stopSelf then stops the service, and
        // onDestroy cancels again.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued for onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
