/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports outcomes as local broadcasts. onHandleIntent dispatches on the action: loadPlaylist
 * and savePlaylist drive a Playlist.PlaylistLoader, and EXPAND drives a Playlist.PlaylistExpander
 * fed from string-array resources. Each step records a PlaylistStatus through updateStatus, which
 * keeps it in a volatile field and commits it to shared preferences, where readStatus and the
 * isLoading, isExpanding and isSaving helpers read it. EXPAND and SAVE work on the static current
 * playlist, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is caught in
 * onStartCommand before the worker thread reaches it.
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

public class Audio73874_PlaylistManager extends IntentService {
    
    /**
     * Prefix for both request actions and broadcast actions; with its trailing dot removed it also
     * names the shared preferences file, and getPrefix returns it to other classes.
     */
    private static final String ACTION_PREFIX = "com.brirotec.touba.Audio73874.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers have to use
     * these constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.brirotec.touba.PlaylistManager.extra.";
    
    /**
     * Request actions; onHandleIntent acts on LOAD, EXPAND and SAVE, while CANCEL only has an
     * effect in onStartCommand.
     */
    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Outcome broadcasts; ERROR and PLAYLIST_NOT_LOADED carry the STATUS extra, which holds the
     * name of the PlaylistStatus that ended the request.
     */
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; a LOAD intent without this
     * extra defaults to one day.
     */
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    // Shared preferences file and the key under which the current status is stored
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_KEY = "STATUS";

    // The number of milliseconds in a day
    private static final long MILLISECS_IN_DAY = (long)24 * 60 * 60 * 1000;
    
    /**
     * Static, so it survives between requests and after the service stops; EXPAND and SAVE read
     * it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist sharedPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset, so every later check of it in this service instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; all outcome broadcasts go through it, so they stay within the app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio73874_PlaylistManager() {
        super("Audio73874_PlaylistManager");
    }
    
    
    /**
     * Builds an explicit LOAD intent with MAX_AGE_MILLISECS of 0, so the file is accepted at any
     * age, unlike a LOAD sent without the extra, which gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio73874_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    
    /**
     * Returns null on cancel, abort, stale file, missing file or I/O error. Cancel leaves the
     * status unchanged, so it still reads LOADING; abort sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from the start of the request, not
                // from when the read finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    return playlist;
                }
                if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                
                // With maxAgeMillis of one day (86,400,000), a file stamped 90,000,000 ms before
                // now is STALE; a negative age, from a timestamp ahead of now, is STALE too.
                long fileAgeMillis = now - loader.timestamp;
                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                }
                else {
                    // Only the FRESH path hands the playlist to AudioService and the caller; a
                    // STALE file gives null.
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, which later reaches receivers in the STATUS
                // extra of PLAYLIST_NOT_LOADED.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    
    /**
     * Returns UNKNOWN when updateStatus has never written a status; valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    
    public static String getPrefix() {
        return Audio73874_PlaylistManager.ACTION_PREFIX;
    }
    
    
    /**
     * Replaces the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
     * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Stored in the loader field, so onDestroy sees it; while status is SAVING onDestroy
        // leaves it alone, but a CANCEL still marks it cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    
    /**
     * The field feeds broadcastError and onDestroy; the persisted copy serves the static helpers,
     * which run without a service instance.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_KEY, newStatus);
    }
    
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio73874_PlaylistManager.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    
    /**
     * commit writes synchronously on the worker thread, so the status is stored before the
     * broadcast that follows it goes out.
     */
    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }
    
    
    /**
     * STATUS is taken from the field, so callers set the status with updateStatus before calling
     * this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio73874_PlaylistManager.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio73874_PlaylistManager.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }
    
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is delivered, because every request path ends in a
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    /**
     * Stops unfinished work when the service is destroyed: a pending or running loader is marked
     * CANCELLED unless a save is under way, and a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // A SAVING status leaves the loader untouched, so a save in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }
    
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is recorded before the filename check, so an empty or null name moves
                // straight on to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // createLoadIntent always sets 0 here; only intents built elsewhere without the
                // extra get the one-day default.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation overrides the result: even a playlist already passed to
                // AudioService is not stored as current or broadcast as loaded. A cancelled
                // expander left from an earlier EXPAND on this instance also counts.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting, so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers learn why from STATUS: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(STATUS, status.name());
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (EXPAND.equals(action)) {
                // EXPAND takes the current playlist, builds a new one from four string-array
                // resources plus the old playlist's metadata, and makes it current.
                updateStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String externalPlaylistId = playlist.id;
                    // A missing id extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Saving needs SAVE_AFTER_EXPANDING true and a filename other than empty; a
                    // null filename passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) : false;
                    Playlist newPlaylist = null;
                    // A CANCEL that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so CANCEL or onDestroy can cancel it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                newPlaylist = expander
                                .   expand(files, titles, descriptions, trackTypes)
                                .   build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards
                    // newPlaylist even when one was built.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, externalPlaylistId);
                        return;
                    }
                    // Order on success: status EXPANDED, AudioService notified, current playlist
                    // replaced, PLAYLIST_EXPANDED broadcast, then the optional save, which moves
                    // the status on to SAVING and then SAVED or ERROR_SAVING.
                    if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) savePlaylist(newPlaylist, filename);
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, externalPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the ERROR broadcast
                    // carries no playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action)) {
                // Writes the current playlist to the FILENAME extra; savePlaylist turns a missing
                // playlist or filename into ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
            }
            else if (CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
     * expander while the worker thread is still busy with an earlier request. super still queues
     * the CANCEL intent, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
