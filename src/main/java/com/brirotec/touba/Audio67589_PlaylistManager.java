/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, can reject it as STALE by age, and stores the result in the static
 * shared playlist; expand and save both work on that shared playlist, so a load or
 * setCurrentPlaylist must come first. Expand builds a new playlist from string-array resources
 * plus the source's metadata and can save it afterwards. Every status change goes through
 * setStatus, which also persists it so the static isLoading/isExpanding/isSaving checks can read
 * it from any context. ACTION_CANCEL is acted on in onStartCommand by flagging the service and
 * cancelling the current loader or expander.
 */
package com.brirotec.touba;

import static com.brirotec.touba.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio67589_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.brirotec.touba.Audio67589.PlaylistManager.";
    /**
     * Name of the shared preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFS = "com.brirotec.touba.Audio67589.PlaylistManager";
    private static final String STATUS = "STATUS";

    static final String ACTION_LOAD = "com.brirotec.touba.Audio67589.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.brirotec.touba.Audio67589.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.brirotec.touba.Audio67589.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.brirotec.touba.Audio67589.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.brirotec.touba.Audio67589.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.brirotec.touba.Audio67589.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MSECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // the shared Playlist object
    private static Playlist sharedPlaylist;

    // the intent broadcast manager
    private LocalBroadcastManager broadcastManager;

    // the playlist loader task
    private volatile Playlist.PlaylistLoader loader;

    // the playlist expander task
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last persisted status; volatile because onDestroy on the main thread reads it
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread between steps;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    public Audio67589_PlaylistManager() {
        super("Audio67589_PlaylistManager");
    }

    /**
     * Passing 0 here is what disables the age check; an intent without this extra would get the
     * 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio67589_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled load also returns
     * null but leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        Playlist retVal = null;
        // Stored in the field so that onStartCommand and onDestroy can mark this load as cancelled
        // from another thread.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return retVal;
        }

        try {
            // The time is taken before loading, so the age is measured from when the load started.
            long timeLoaded = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.hasFailed() && !this.loader.isCancelled()) {
                // Example: with maxAgeMsecs 86,400,000 (24h) and a timestamp 25 hours before
                // timeLoaded, age is 90,000,000 and the playlist is STALE; a timestamp later than
                // timeLoaded gives a negative age, which is also treated as STALE.
                long age = timeLoaded - this.loader.timestamp;
                if (maxAgeMsecs > 0) {
                    if (age < 0 || age > maxAgeMsecs) {
                        setStatus(STALE);
                        return retVal; // nothing more to do, loader will be GC'ed
                    }
                }
                retVal = this.loader.getPlaylist(this);
                setStatus(FRESH);
                // AudioService is told about the playlist here, before onHandleIntent broadcasts
                // it and before it becomes the shared playlist.
                AudioService.onPlaylistLoaded(retVal);
            } else if (this.loader.hasFailed()) {
                setStatus(ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch has to come first for a
            // missing file to get NOT_FOUND rather than ERROR_LOADING.
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return retVal;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            retVal = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
        }
        return retVal;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE operate on, without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio67589_PlaylistManager.sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String destName) {
        // A null playlist or a null or empty name ends the save with ERROR_SAVING and an error
        // broadcast, before any loader is created.
        if (playlist == null || destName == null || "".equals(destName)) {
            setStatus(ERROR_SAVING);
            broadcastError(destName, null);
            return;
        }

        // While the status is SAVING, onDestroy does not cancel the loader, so the write below can
        // finish.
        setStatus(SAVING);

        // Replaces any loader left from a load; the loader built around the given playlist does
        // the writing.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, destName);
            setStatus(SAVED);
            broadcastPlaylistSaved(destName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(destName, null);
        }
    }

    /**
     * Status and preferences are written together so the in-memory field and what readStatus
     * returns stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String destName) {
        // send out an intent to indicate we're done
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, destName);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // send out an intent to indicate we're done
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status, which is why every caller sets the failure status
        // before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean retVal = false;
        PlaylistStatus status = readStatus(contextWrapper);
        retVal = status == EXPANDING;
        return retVal;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean retVal = false;
        PlaylistStatus status = readStatus(contextWrapper);
        retVal = (status == LOADING || status == EXPANDING);
        return retVal;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean retVal = false;
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expansion can end in a save.
        retVal = (status == SAVING || status == EXPANDING);
        return retVal;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipping the loader while SAVING lets a save in progress finish even as the service is
        // destroyed; the expander is cancelled in either case.
        if (this.status != SAVING) { // allow use of PlaylistLoader.save(...) without interruption
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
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
            // LOADING is set before the filename is checked, so isLoading reports true for the
            // whole request.
            setStatus(LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, used only when the intent has no max-age
            // extra.
            final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 24 * 60 * 60 * 1000); // default to 24h
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return; // nothing more to do
            }
            // A cancelled load returns null with status still LOADING; the check below turns that
            // into CANCELLED_LOADING, as it does a cancel flag raised during the load.
            Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
            // bail if the service, the loader or the expander was stopped
            if (this.cancelled
                    || (this.loader != null && loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return; // nothing more to do
            }
            // send out a message that we are done
            if (playlist != null) {
                broadcastPlaylistLoaded(filename, playlist);
            } else {
                // The broadcast's status extra tells receivers whether the file was STALE,
                // NOT_FOUND or failed with ERROR_LOADING.
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            // Local copy, so a later setCurrentPlaylist cannot swap the source during expansion.
            final Playlist src = sharedPlaylist;
            if (src == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return; // nothing to expand
            }
            // The source id is kept so every error broadcast from this branch can name the
            // playlist that was being expanded.
            final String srcPlaylistId = src.id;
            // A missing resource-id extra yields 0, which is not a valid resource id, so
            // getStringArray would throw Resources.NotFoundException; callers must supply all four
            // ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String destName = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty name turns saving off; a null name still lets saveAfter be true and
            // then ends in ERROR_SAVING inside savePlaylist.
            final boolean saveAfter = (!"".equals(destName))
                                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // dest stays null unless the resources are available and expansion completes, and a
            // null dest leads to ERROR_EXPANDING below.
            Playlist dest = null;
            // report the cancellation and stop
            if (this.cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylistId);
                return; // nothing more to do
            } else if (src != null) {
                // expand the playlist given the source + resources
                Resources res = getResources();
                if (res != null) {
                    // instantiate the expander using the source params
                    this.expander = new Playlist.PlaylistExpander(src.id, src.title);
                    if (this.expander != null) {
                        // run the expander on the resources
                        String[] resFiles = res.getStringArray(filesResId);
                        String[] resTitles = res.getStringArray(titlesResId);
                        String[] resDescs = res.getStringArray(descripResId);
                        String[] resTypes = res.getStringArray(typesResId);
                        // build/copy additional source params to the expanded playlist
                        this.expander.url = src.url;
                        this.expander.description = src.description;
                        this.expander.author = src.author;
                        this.expander.category = src.category;
                        // finally, expand and build
                        dest = expander
                                .expand(resFiles, resTitles, resDescs, resTypes)
                                .build();
                    }
                }
            }
            // bail if the expander was cancelled
            if (this.expander != null && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylistId);
                return; // nothing more to do
            }
            // save the newly-expanded playlist to disk or send out an error
            if (dest != null) {
                // The order is EXPANDED status, AudioService notice, then the broadcast, which
                // also makes dest the shared playlist.
                setStatus(EXPANDED);
                AudioService.onPlaylistExpanded(dest);
                if (dest != null) {
                    broadcastPlaylistExpanded(dest);
                }
                if (saveAfter) {
                    // savePlaylist moves the status on through SAVING, so an expand-and-save
                    // request ends at SAVED or ERROR_SAVING, not EXPANDED.
                    savePlaylist(dest, destName);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, srcPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before reading the shared playlist.
            setStatus(SAVING);
            // A null shared playlist ends in ERROR_SAVING inside savePlaylist; a load or
            // setCurrentPlaylist must come first.
            final Playlist playlist = Audio67589_PlaylistManager.sharedPlaylist;
            final String destName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, destName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander still
                // running; the super call still queues this intent, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Publishes the loaded playlist as the shared one and announces it; playlist must not be null
     * because its id is read.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // send out an intent to indicate we're done
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // also store a reference to the playlist in the static member
        Audio67589_PlaylistManager.sharedPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist so receivers can tell why nothing was loaded.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Makes the expanded playlist the shared one, so a later ACTION_SAVE or ACTION_EXPAND works on
     * it rather than on the source.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // send out an intent to indicate we're done
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // also store a reference to the playlist in the static member
        Audio67589_PlaylistManager.sharedPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
