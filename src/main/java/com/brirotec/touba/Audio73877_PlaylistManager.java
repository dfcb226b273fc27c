/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and in shared preferences under "STATUS", so the static helpers such as isLoading can query
 * progress from any context without a running instance. A loaded or expanded playlist becomes the
 * static currentPlaylist. EXPAND uses it as its source and SAVE writes it out, so both need an
 * earlier LOAD, EXPAND or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main
 * thread, which sets the volatile flags the worker checks between steps.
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

public class Audio73877_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and caller, and replaced only after a successful load or expansion.
     * It stays null until one of those or setCurrentPlaylist sets it, and EXPAND and SAVE then
     * report an error.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress. It holds only the most recent expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Holds the most recent load or save. The main thread reads it to cancel that work, which is
     * why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Mirrors the value last persisted by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy it into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL request on the main thread. No code here resets it for the life of this
     * instance.
     */
    private volatile boolean cancelled;

    public Audio73877_PlaylistManager() {
        super("Audio73877_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted. An intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brirotec.touba.Audio73877.PlaylistManager.action.LOAD", null, context,
                Audio73877_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, too old or cancelled. If the loader
     * reports a cancel, status is left as the caller set it, normally LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading is not added to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the one-day default of 86,400,000 ms: a timestamp 3,600,000 ms
                    // before now gives age 3,600,000, which is accepted as FRESH. A timestamp
                    // later than now gives a negative age and is STALE unless the max age is
                    // non-positive.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string names no constant. The preferences name must match the one used in saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brirotec.touba.Audio73877.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of the action, broadcast and preference names. The extras use the
     * different prefix "com.brirotec.touba.PlaylistManager.extra.".
     */
    public static String getPrefix() {
        return "com.brirotec.touba.Audio73877.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist current, String filename) {
        // With a null playlist or a null or empty filename, it reports ERROR_SAVING without
        // touching any file.
        if (current == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write starts, so onDestroy leaves this save running.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets onStartCommand and onDestroy reach the save in progress.
        loader = new Playlist.PlaylistLoader(current);
        if (loader == null) {
            return;
        }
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

    /**
     * The field is updated before the preferences, and broadcastError reads the field. Callers
     * therefore set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.Audio73877.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the value is stored before any broadcast that
                // follows and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field. The filename and playlist id extras are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Also true during EXPANDING, the phase that can end in a save when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process. onCreate runs before onHandleIntent, so
        // the broadcaster is ready for every send.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but let a running save complete
        if (!(status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isRunning() || this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is running or pending.
        if (!(this.expander == null || !(this.expander.isRunning() || this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio73877.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoading reports true during the read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist fromFile = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load, so a cancel reports CANCELLED_LOADING even if the file
                // was read. The expander checked here may be left over from an earlier EXPAND on
                // this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (fromFile != null) {
                    Playlist playlist = fromFile;
                    if (playlist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loaded.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(loaded);
                    }
                } else {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                    notLoaded.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", this.status.name());
                    notLoaded.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(notLoaded);
                }
            } else if ("com.brirotec.touba.Audio73877.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is the static currentPlaylist. When it is null, the request ends as
                // ERROR_EXPANDING with no playlist id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String sourcePlaylistId = source.id;
                    // Each array resource id defaults to 0 when its extra is absent.
                    int filesArrayResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so a save can still be requested.
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;
                    // The cancel flag is checked only once, before the expansion starts.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (this.expander != null) {
                                // getStringArray throws Resources.NotFoundException for an unknown
                                // id, such as the default 0, and nothing here catches it.
                                String[] files = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                this.expander.description = source.description;
                                this.expander.author = source.author;
                                this.expander.category = source.category;
                                this.expander.artwork = source.artwork;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander means getResources returned null. In that case expanded
                    // stays null and the result is ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        Intent broadcast;
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, not the source one.
                            AudioService.onPlaylistExpanded(expanded);
                            Playlist expandedPlaylist = expanded;
                            if (expandedPlaylist != null) {
                                broadcast = new Intent();
                                broadcast.setAction("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source as current, so a later
                                // SAVE writes the expanded one.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcaster.sendBroadcast(broadcast);
                            }
                            // The save runs after the PLAYLIST_EXPANDED broadcast. The status then
                            // moves from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brirotec.touba.Audio73877.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // When currentPlaylist is null, savePlaylist turns this into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME"));
            } else {
                "com.brirotec.touba.Audio73877.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread while the worker may be busy. The flags set here are
            // what loadPlaylist, the expander and onHandleIntent check.
            if ("com.brirotec.touba.Audio73877.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent, which takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
