/*
 * Runs playlist work (load from a file, expand the current playlist from string-array resources,
 * save it to a file) one request at a time on the IntentService worker thread, chosen by the
 * intent's action. Each step records a PlaylistStatus both in a field and in SharedPreferences, so
 * the static isLoading, isExpanding and isSaving checks can read progress from any ContextWrapper.
 * Results go out as local broadcasts with the action's filename and playlist id. The last loaded
 * or expanded playlist is kept in a static field shared with the static accessors. A CANCEL intent
 * is acted on in onStartCommand, which runs on the main thread while the worker is still busy.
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

public class Audio69061_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread between steps;
     * nothing here clears it, so later requests handled by the same instance also end as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status;

    public Audio69061_PlaylistManager() {
        super("Audio69061_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 is put in explicitly, so loads started this way skip the staleness check
     * instead of taking the one-day default used in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brirotec.touba.Audio69061.PlaylistManager.action.LOAD", null, context, Audio69061_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist on success and null on a cancelled, failed, stale or missing file, with
     * the status set to match in every case except a cancelled loader, which onHandleIntent
     * detects itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now;
                long age;
                // Taken before load runs, so a slow load does not make the file look older.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return playlist;
                    }
                    age = now - loader.timestamp;
                    // A max age of 0 or less disables the staleness check
                    if (maxAgeMillis > 0) {
                        // A timestamp in the future gives a negative age and counts as stale; with
                        // the one-day default, a file saved 25 hours ago gives 90000000 > 86400000
                        // and is STALE.
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.brirotec.touba.Audio69061.PlaylistManager", 0);
        if (preferences != null) {
            boolean hasStatus = preferences.contains("STATUS");
            if (hasStatus) {
                String value = preferences.getString("STATUS", playlistStatus.name());
                playlistStatus = PlaylistStatus.valueOf(value);
            }
        }
        return playlistStatus;
    }

    /**
     * Action and broadcast names start with this prefix, and it is also the preferences file name
     * without the trailing dot; extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.brirotec.touba.Audio69061.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING
     * on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences("com.brirotec.touba.Audio69061.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String value = playlistStatus.name();
                editor.putString(key, value);
                // commit writes synchronously, so a reader calling readStatus right after sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the error status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = false;
        PlaylistStatus playlistStatus = readStatus(wrapper);
        if (playlistStatus == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        boolean loading = false;
        PlaylistStatus playlistStatus = readStatus(wrapper);
        if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }

    /**
     * EXPANDING also counts as saving, since an expand may save afterwards.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        boolean saving = false;
        PlaylistStatus playlistStatus = readStatus(wrapper);
        if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast method can rely on this
        // being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save under way is left to finish; a running or pending load is marked cancelled and a
        // pending or running expand is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.isRunning()) || (loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action; any action other than LOAD, EXPAND or SAVE, CANCEL included,
     * returns without doing anything.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.brirotec.touba.Audio69061.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
            // If the extra is absent the age limit is one day (86400000 ms).
            long maxAgeMillis = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading, so a cancel that arrives mid-load still
            // reports CANCELLED_LOADING instead of a loaded result.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loader != null) {
                if (loader.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            if (expander != null) {
                if (expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcastNotLoaded = new Intent();
                broadcastNotLoaded.setAction("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastNotLoaded.addCategory("android.intent.category.DEFAULT");
                // status here holds why loadPlaylist returned null, such as STALE or NOT_FOUND.
                broadcastNotLoaded.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
                broadcastNotLoaded.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastNotLoaded);
            }
        } else if ("com.brirotec.touba.Audio69061.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works only on the playlist already held from an earlier load or expand.
            Playlist playlist = currentPlaylist;

            if (playlist != null) {
                Playlist expandedPlaylist = null;
                String originalPlaylistId = playlist.id;
                // Each id defaults to 0 when absent; getStringArray throws
                // Resources.NotFoundException for an id that names no array, so callers must
                // supply all four.
                int itemFilesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
                int itemTitlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
                int itemDescriptionsResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int itemTrackTypesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename still passes this test, and savePlaylist then ends with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(itemFilesResId);
                            String[] titles = resources.getStringArray(itemTitlesResId);
                            String[] descriptions = resources.getStringArray(itemDescriptionsResId);
                            String[] trackTypes = resources.getStringArray(itemTrackTypesResId);
                            // Metadata is copied from the current playlist so the expanded one
                            // keeps it.
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            this.expander.artwork = playlist.artwork;
                            Playlist.PlaylistExpander populatedExpander =
                                    this.expander.expand(files, titles, descriptions, trackTypes);
                            expandedPlaylist = populatedExpander.build();
                        }
                    }
                }

                // A cancel during expand wins over any playlist built.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist. currentPlaylist is replaced just
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the expanded broadcast, so status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if ("com.brirotec.touba.Audio69061.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
            // filename.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else {
            // Cancellation is handled in onStartCommand
            if ("com.brirotec.touba.Audio69061.PlaylistManager.action.CANCEL".equals(action)) {
                ;
            }
            return;
        }
    }

    /**
     * Runs on the main thread for every start, so a CANCEL takes effect now instead of waiting
     * behind the request the worker is handling.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (("com.brirotec.touba.Audio69061.PlaylistManager.action.CANCEL".equals(intent.getAction())))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels again anything still pending
            // or running.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass and later ignored in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
