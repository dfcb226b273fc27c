/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader, checks
 * its age, and on success makes it the static current playlist. An expand takes that current
 * playlist and rebuilds it from four string-array resources, optionally saving it afterwards, and
 * a save writes the current playlist to a named file, so both need an earlier successful load or a
 * setCurrentPlaylist call. Each status change goes through setStatus, which keeps the volatile
 * field and a shared-preferences entry in step, so other components can follow progress through
 * readStatus and the is* helpers. A cancel request is acted on in onStartCommand on the main
 * thread, where it flags the service and the active loader or expander while a request may still
 * be running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio65081_PlaylistManager extends IntentService {
    /**
     * Status is persisted in this preferences file so readStatus can read it from any context, not
     * only from this service instance.
     */
    public static final String SHARED_PREFS_NAME = "com.brirotec.touba.Audio65081.PlaylistManager";
    
    private static final String PREFIX = "com.brirotec.touba.Audio65081.PlaylistManager.";

    /**
     * Request actions read by onHandleIntent; CANCEL is acted on in onStartCommand, and
     * onHandleIntent does nothing with it.
     */
    public static final String ACTION_LOAD = "com.brirotec.touba.Audio65081.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.brirotec.touba.Audio65081.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.brirotec.touba.Audio65081.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.brirotec.touba.Audio65081.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers in this app's process
     * get them; NOT_LOADED and ERROR carry EXTRA_STATUS.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.brirotec.touba.Audio65081.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.brirotec.touba.Audio65081.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is used both in requests and in the LOADED, NOT_LOADED, SAVED and ERROR
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the string arrays for an expand request; a missing extra reads as 0, which
     * names no resource, so getStringArray would throw.
     */
    public static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * When true in an expand request with a non-empty filename, the expanded playlist is then
     * saved to that file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), not the enum itself.
     */
    public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";

    /**
     * Key of the status string inside SHARED_PREFS_NAME.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared by load, expand, save and
     * callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * The name passed to super names the worker thread.
     */
    public Audio65081_PlaylistManager() {
        super("Audio65081_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without the extra the one-day default would apply.
     */
    static Intent createLoadIntent(
            Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio65081_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns the playlist only when the load finished uncancelled, unfailed and young enough;
     * otherwise returns null with status STALE, ERROR_LOADING or NOT_FOUND, or left at LOADING
     * when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;

        // Stored in the field so a cancel in onStartCommand or onDestroy can reach this loader
        // while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A timestamp in the future (age < 0) is also stale; for example max_age
                    // 86400000 with a timestamp 90000000 ms before now gives age 90000000 >
                    // 86400000, so STALE and null.
                    if (max_age > 0 && (age < 0 || age > max_age)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent sets it
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onHandleIntent call, so every broadcast path has
        // a manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING, so a save being written is left
        // to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // createLoadIntent always puts a max age of 0, so the one-day default below
                // applies only to intents built elsewhere without the extra.
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                final long max_age =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                // A null or empty filename fails before any file access and sends ERROR with the
                // status ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age);

                    // Cancellation takes priority over the result, so a playlist that loaded just
                    // before a cancel is dropped and not made current.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is made current before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);

                            // Populates the Intent with data
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else // playlist == null
                    {
                        // Reached when loadPlaylist returned null; EXTRA_STATUS then holds the
                        // reason it set, such as STALE or NOT_FOUND.
                        Intent broadcast = new Intent();

                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Populates the Intent with data
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a current playlist from an earlier load; without one it reports
                // ERROR_EXPANDING.
                Playlist unexpanded = getCurrentPlaylist();

                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlist_id = unexpanded.id;

                    final int files_res_id =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypes_res_id =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                    0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING for
                    // it.
                    final boolean doSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist expanded_playlist = null;

                    // The service-wide flag is checked once before any resources are read; if set,
                    // the expand ends here with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Id and title go through the constructor, and the lines below copy
                            // description, source, category and author, so the expanded playlist
                            // keeps the loaded playlist's metadata.
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title
                            );

                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles =
                                        res.getStringArray(titles_res_id);
                                String[] descriptions =
                                        res.getStringArray(descriptions_res_id);
                                String[] trackTypes =
                                        res.getStringArray(trackTypes_res_id);

                                expander.description = unexpanded.description;
                                expander.source = unexpanded.source;
                                expander.category = unexpanded.category;
                                expander.author = unexpanded.author;

                                expanded_playlist = expander.expand(
                                        files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands during expand wins over any result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService is told, then the playlist replaces the unexpanded
                        // one as current, then EXPANDED is broadcast, and only then the optional
                        // save runs, so SAVED follows EXPANDED.
                        AudioService.onPlaylistExpanded(expanded_playlist);
                        
                        if (expanded_playlist != null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(expanded_playlist);

                            // Populates the Intent with data
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expanded_playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (doSave) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes through a loader that wraps the playlist; null playlist or null or empty filename
     * fail with ERROR_SAVING before any write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set here too because the expand path reaches this method with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field means a cancel in onStartCommand now targets this saving loader,
            // while onDestroy leaves it alone as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // SAVED and its broadcast follow only a save that returned without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change passes through here, and each one writes shared preferences to disk
     * before returning.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedSettings =
                getSharedPreferences(SHARED_PREFS_NAME,
                        Context.MODE_PRIVATE);

        if (sharedSettings != null) {
            SharedPreferences.Editor settingsEditor = sharedSettings.edit();

            if (settingsEditor != null) {
                settingsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                settingsEditor.commit();
            }
        }
    }

    /**
     * Reads only the preferences, so it reports the last status any instance wrote, even after the
     * service has stopped, and UNKNOWN when none was ever written; the stored string must be a
     * PlaylistStatus name or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedSettings =
                wrapper.getSharedPreferences(SHARED_PREFS_NAME,
                        Context.MODE_PRIVATE);

        if (sharedSettings != null && sharedSettings.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(sharedSettings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True for EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * The current status name is always attached, so a receiver can tell which step failed;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Populates the Intent with data
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlist_id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Populates the Intent with data
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Requests queued for onHandleIntent run one after another, so cancel is handled here on the
     * main thread, where it can act while a request is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared on this instance, so later load or expand requests it
                // handles also report cancellation.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy cancelling any pending or
                // running loader or expander again.
                stopSelf();
            }
        }

        // Super still queues the cancel intent for onHandleIntent, which ignores it, and returns
        // the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
