/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and the current PlaylistStatus name is written to
 * shared preferences so that other components can poll it through the static readers. The playlist
 * in memory lives in a static field. A successful load or expand replaces it, setCurrentPlaylist
 * can set it directly, and expand and save both read it, so one of those must come first. Cancel
 * intents act in onStartCommand before they are queued, so they can flag the loader and expander
 * that an earlier request is still using.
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

public class Audio66597_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers. It is replaced by a successful load, a
     * successful expand or setCurrentPlaylist, and it is the input of EXPAND and SAVE.
     */
    private static Playlist LoadedPlaylist;

    public static final String ACTION_PREFIX = "com.brirotec.touba.Audio66597.PlaylistManager.";
    public static final String SHARED_PREFERENCES = "com.brirotec.touba.Audio66597.PlaylistManager";
    /**
     * Key inside SHARED_PREFERENCES that holds the status enum's name() string.
     */
    private static final String SHARED_PREF_STATUS = "STATUS";
    public static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    /**
     * Every broadcast this service sends carries this category, so receiver filters must include
     * it.
     */
    private static final String CATEGORY_PLAYLIST_MANAGER = "android.intent.category.DEFAULT";

    //----- Actions for PlaylistManager -----
    // Actions sent to PlaylistManager
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcast by PlaylistManager
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Values for extras in Intents sent and received by PlaylistManager
    static final String EXTRA_FILENAME
            = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS
            = "com.brirotec.touba.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /**
     * In-memory copy of the last status this instance set. broadcastError and onDestroy read it,
     * while static callers use the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;



    public Audio66597_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio66597_PlaylistManager.class.getSimpleName());
    }


    // Creates an intent that loads the playlist from the given file
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent. Because the max age
        // is 0, the staleness check in loadPlaylist is skipped.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio66597_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //Load the playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an IO error. In
     * the cancelled case the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String input, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            PlaylistStatus newStatus;
            try {
                // The start time is taken before load so that age is measured from the request.
                // For example, loadStart 10,000 and timestamp 4,000 give an age of 6,000, which is
                // STALE when maxAgeMillis is 5,000.
                long loadStart = System.currentTimeMillis();
                loader.load(this, input);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = loadStart - loader.timestamp;
                    // A max age of zero or less disables the check. A negative age, meaning a
                    // timestamp later than loadStart, also counts as stale.
                    if(maxAgeMillis > 0) {
                    if(playlistAge < 0 || playlistAge > maxAgeMillis) {
                        newStatus = PlaylistStatus.STALE;
                            setStatus(newStatus);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    newStatus = PlaylistStatus.FRESH;
                    setStatus(newStatus);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // LoadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first, or
                // a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Success gives SAVED plus a saved
     * broadcast. A null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field means a later cancel or onDestroy targets this
            // save loader. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The static checks read the persisted status, so they work from any ContextWrapper even when
     * no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        // EXPANDING counts as loading, and in isSaving below it also counts as saving.
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns UNKNOWN when the key is absent. The stored string is only ever written by
     * writeStatus using name(), so valueOf gets back the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(SHARED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY_PLAYLIST_MANAGER);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates both copies. The field feeds broadcastError and onDestroy, and the preference feeds
     * readStatus.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatus(SHARED_PREF_STATUS, value);
    }

    private void writeStatus(String prefName, PlaylistStatus value) {
        SharedPreferences preferences
                = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(prefName, value.name());
                // commit writes synchronously, so a receiver that calls readStatus after the
                // broadcast that follows sees the new value.
                editor.commit();
            }
        }
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The current status name is included so receivers can tell which failure happened. Callers
     * therefore set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_PLAYLIST_MANAGER);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on without loading a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        LoadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return LoadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this, and onCreate runs before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress can finish. An active
        // expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                //if the playlist is still loading, cancel it
                if(loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Dispatches by action. Each branch first persists an in-progress status, then a final status,
     * and then sends one broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            long maxAgeMillis;
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default max age is 86,400,000 ms, which is 24
                // hours. createLoadIntent passes 0 instead, which turns the check off.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing or empty filename fails before any loader is created.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag turns the result into CANCELLED_LOADING. This covers a cancel
                // intent, a cancelled loader, or a cancelled expander left over from an earlier
                // expand.
                if(!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if(playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio66597_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Audio66597_PlaylistManager.CATEGORY_PLAYLIST_MANAGER);
                            // LoadedPlaylist is set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            LoadedPlaylist = playlist;
                            broadcast.putExtra(Audio66597_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio66597_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio66597_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Audio66597_PlaylistManager.CATEGORY_PLAYLIST_MANAGER);
                        // At this point status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(Audio66597_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio66597_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy keeps a concurrent setCurrentPlaylist from changing the input
                // partway through the expansion.
                Playlist loadedPlaylist = LoadedPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if(loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra to be true and the filename not to be empty.
                    // A null filename still passes this test, and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // When a cancel has already arrived, this branch reports it and returns
                    // without building anything.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if(loadedPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander takes its id, title and metadata from the loaded
                            // playlist, and then builds a new playlist from the four resource
                            // string arrays.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.url = loadedPlaylist.url;
                                expander.category = loadedPlaylist.category;
                                expander.author = loadedPlaylist.author;
                                expander.artwork = loadedPlaylist.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested first, so an expansion that was cancelled is never
                    // reported as EXPANDED even if it produced a playlist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // LoadedPlaylist is replaced only after this call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio66597_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Audio66597_PlaylistManager.CATEGORY_PLAYLIST_MANAGER);
                            LoadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(Audio66597_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the final
                        // status reflects the save and not EXPANDED.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist the error broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever the static field holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = LoadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before super queues the intent, so a cancel takes effect
     * immediately instead of waiting behind the queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf is called right after the loader and expander have been flagged.
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
