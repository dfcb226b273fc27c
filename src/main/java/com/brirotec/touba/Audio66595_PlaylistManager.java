/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a saved playlist through
 * Playlist.PlaylistLoader and rejects it as STALE when it is older than the requested age. An
 * expand builds a new playlist from the current one plus four string-array resources via
 * Playlist.PlaylistExpander, and a save writes the current playlist to a file. A successful load
 * or expand becomes the static currentPlaylist, which later SAVE and EXPAND requests act on. Every
 * status change goes to a field and to private SharedPreferences for the static query helpers,
 * while a CANCEL intent, handled on the main thread in onStartCommand, flags the running loader or
 * expander through volatile fields.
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

public class Audio66595_PlaylistManager extends IntentService {
    /**
     * Loader of the latest load or save, replaced on each one; volatile because the cancel path
     * and onDestroy read it from the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread after a load or
     * before an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Last status passed to setStatus; error and not-loaded broadcasts send its name, so it must
     * be set before they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors
     * below.
     */
    private static Playlist currentPlaylist;

    public Audio66595_PlaylistManager() {
        super("Audio66595_PlaylistManager");
    }

    // Builds a load request that accepts a saved playlist of any age.
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio66595_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age test in loadPlaylist, which compares the age only when
        // the limit is positive.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker thread is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent rawIntent) {
        if (rawIntent != null) {
            final String action = rawIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = rawIntent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = rawIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel seen through any of the three flags wins over a returned playlist,
                    // so no LOADED broadcast goes out after a cancel.
                    if (cancelled
                            || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so a receiver calling
                            // getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        // Here status holds NOT_FOUND, STALE or ERROR_LOADING.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell a missing file from a stale or
                        // unreadable one.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; when it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = rawIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                final String playlistID;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // Each resource ID defaults to 0 when its extra is absent, and getStringArray
                    // throws Resources.NotFoundException for an ID that matches no array.
                    final int filenamesArrayResID = rawIntent.getIntExtra(EXTRA_FILENAMES_RES_ID,0);
                    final int titlesArrayResID = rawIntent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descsArrayResID = rawIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesArrayResID = rawIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = rawIntent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test; the later save then fails with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = rawIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point skips the expansion and returns at
                    // once with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (null != resources) {
                                expander =
                                        new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] filenames =
                                            resources.getStringArray(filenamesArrayResID);
                                    final String[] titles =
                                            resources.getStringArray(titlesArrayResID);
                                    final String[] descriptions =
                                            resources.getStringArray(descsArrayResID);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesArrayResID);
                                    final Playlist.PlaylistExpander currentExpander = expander;
                                    // Carries the source playlist's url, description, author and
                                    // category over to the expander, whose constructor takes only
                                    // the id and title.
                                    currentExpander.url = playlist.url;
                                    currentExpander.description = playlist.description;
                                    currentExpander.author = playlist.author;
                                    currentExpander.category = playlist.category;
                                    newPlaylist = currentExpander.expand(
                                            filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during the expansion wins over any built playlist, so neither
                    // EXPANDED nor the expanded broadcast is sent.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    } else {
                        if (newPlaylist != null) {
                            // The status and AudioService are updated before the broadcast goes
                            // out.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistID);
                        }
                        if (newPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so receivers and
                            // any later SAVE see the expanded one.
                            currentPlaylist = newPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(i);
                            // The save runs after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader and reports SAVED or ERROR_SAVING by
     * broadcast; a null playlist or a null or empty filename fails before any write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            // Set again because a save after an expansion arrives here with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the field lets onDestroy see it, which leaves it alone while
            // status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Reads the current status field, so callers must call setStatus before this; filename and ID
     * are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistID) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Returns the loaded playlist only when the load neither failed nor was cancelled and the
     * saved copy is fresh enough; otherwise it returns null with status NOT_FOUND, STALE,
     * ERROR_LOADING, or LOADING left unchanged after a cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        long elapsedMillisecs;
        if (storage != null) {
            try {
                // The age is measured from when the request started, not from when loading
                // finished.
                final long startTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // For example, with a one-day limit of 86400000 and a copy saved two days
                    // earlier, elapsed is 172800000, which is over the limit, so the result is
                    // STALE and null.
                    elapsedMillisecs = startTimeMillis - storage.timestamp;
                    // A negative age, meaning a timestamp later than the start time, is also
                    // treated as stale.
                    if (maxAgeMillisecs > 0
                            && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for a cancel or
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.hasFailed()) {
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
     * Reads the status that setStatus stored, so it works from any component without a reference
     * to the service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                final String ss = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no constant.
                s = PlaylistStatus.valueOf(ss);
            }
        }
        return s;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components replace the shared playlist that later SAVE and EXPAND requests use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field first, then persists the status so the static readers see the same value.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        saveStatus(STATUS, s);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, s.name());
                // commit writes synchronously, so the stored status is up to date before the next
                // step of the request runs.
                e.commit();
            }
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed; any other
        // running or pending loader is.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning()|| expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * PREFS_NAME and STATUS name the private preferences file and key that setStatus writes and
     * readStatus reads.
     */
    public static final String PREFS_NAME = "com.brirotec.touba.Audio66595.PlaylistManager";
    public static final String STATUS = "STATUS";
    private static final String PREFIX = "com.brirotec.touba.Audio66595.PlaylistManager.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAMES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
}
