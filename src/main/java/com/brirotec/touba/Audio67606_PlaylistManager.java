/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in an
 * instance field and in private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can answer with only a context. A successful load or expand replaces the static
 * current playlist, which later EXPAND and SAVE requests read, so those requests need a playlist
 * already set by a load, an expand or setCurrentPlaylist. CANCEL is caught in onStartCommand on
 * the main thread, which flags the running loader or expander and stops the service.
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
 * An [IntentService] subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 * <p/>
 * Loads playlists from local storage, expands them from resource arrays and saves them, reporting
 * the outcome through local broadcasts.
 * @see IntentService
 */
public class Audio67606_PlaylistManager extends IntentService
{

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio67606_PlaylistManager()
    {
        super("Audio67606_PlaylistManager");
    }


    // Custom action strings

    public static final String com_brirotec_touba_Audio67606_PlaylistManager_LOAD = "com.brirotec" +
            ".touba.Audio67606.PlaylistManager.action.LOAD";
    public static final String com_brirotec_touba_Audio67606_PlaylistManager_SAVE = "com.brirotec" +
            ".touba.Audio67606.PlaylistManager.action.SAVE";
    public static final String com_brirotec_touba_Audio67606_PlaylistManager_EXPAND = "com" +
            ".brirotec.touba.Audio67606.PlaylistManager.action.EXPAND";
    /**
     * CANCEL is acted on in onStartCommand; when the intent later reaches onHandleIntent it
     * matches an empty branch and does nothing.
     */
    public static final String com_brirotec_touba_Audio67606_PlaylistManager_CANCEL = "com" +
            ".brirotec.touba.Audio67606.PlaylistManager.action.CANCEL";


    /**
     * Creates an intent that makes this service load the playlist stored in the given file.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(com_brirotec_touba_Audio67606_PlaylistManager_LOAD, null,
                context, Audio67606_PlaylistManager.class);
        intent.putExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_FILENAME, filename);
        // 0 means no maximum age
        intent.putExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Used on LOAD and SAVE requests to name the file, and on PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, PLAYLIST_SAVED and ERROR broadcasts to name the file involved.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    static public final String com_brirotec_touba_Audio67606_PlaylistManager_extra_FILENAME =
            "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    /**
     * Carries the playlist id on PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts and on ERROR
     * broadcasts about an expansion.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    static public final String com_brirotec_touba_Audio67606_PlaylistManager_extra_PLAYLIST_ID =
            "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts;
     * PlaylistStatus.valueOf turns it back into the constant.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    static public final String com_brirotec_touba_Audio67606_PlaylistManager_extra_STATUS =
            "com.brirotec.touba.PlaylistManager.extra.STATUS";
    // A value of 0 or less means no maximum age
    static public final String com_brirotec_touba_Audio67606_PlaylistManager_extra_MAX_AGE_MILLISECS
            = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The resource-id extras are read as ints with default 0 and passed to
     * Resources.getStringArray, so each must name a string array resource; an id with no such
     * resource makes getStringArray throw Resources.NotFoundException.
     */
    static final String com_brirotec_touba_Audio67606_PlaylistManager_extra_FILES_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    static final String com_brirotec_touba_Audio67606_PlaylistManager_extra_TITLES_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    @SuppressWarnings({"UnusedDeclaration"})
    static final String com_brirotec_touba_Audio67606_PlaylistManager_extra_DESCRIPTIONS_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String com_brirotec_touba_Audio67606_PlaylistManager_extra_TRACK_TYPES_RES_ID =
            "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after an EXPAND also needs a FILENAME extra that is not empty.
     */
    static final String com_brirotec_touba_Audio67606_PlaylistManager_extra_SAVE_AFTER_EXPANDING =
            "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * readStatus and putStatus must open the same preferences file, so both use this name.
     */
    static final String com_brirotec_touba_Audio67606_PlaylistManager_SHARED_PREFERENCES_NAME =
            "com.brirotec.touba.Audio67606.PlaylistManager";

    /**
     * Same text as the preferences name with a trailing dot.
     */
    public static String getPrefix()
    {
        return "com.brirotec.touba.Audio67606.PlaylistManager.";
    }

    /**
     * Static, so it outlives a single service instance and a later request, possibly in a new
     * instance, still sees it; replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Key under which the latest status name is stored.
     */
    public static final String com_brirotec_touba_Audio67606_PlaylistManager_PREF_STATUS = "STATUS";
    /**
     * These volatile fields are written on the main thread by onStartCommand and read on the
     * worker thread, or the reverse, so each thread sees the other's latest value. The loader
     * serves both loading and saving, so onDestroy checks status to tell which it is doing.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any request reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the status stored by setStatus; UNKNOWN when nothing is stored. A stored string that
     * is not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(com_brirotec_touba_Audio67606_PlaylistManager_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains(com_brirotec_touba_Audio67606_PlaylistManager_PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs
                    .getString(com_brirotec_touba_Audio67606_PlaylistManager_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously on the calling thread, so the value is stored before the
     * broadcast that usually follows.
     */
    private void putStatus(String statusKey, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(com_brirotec_touba_Audio67606_PlaylistManager_SHARED_PREFERENCES_NAME, Context
                .MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory copy, read by broadcastError and onDestroy, and the stored copy, read by
     * readStatus, in step; call it before broadcasting, since error broadcasts send the current
     * status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(com_brirotec_touba_Audio67606_PlaylistManager_PREF_STATUS, status);
    }

    private void broadcastSaved(String outputFilename)
    {
        Intent intent = new Intent();
        intent.setAction(com_brirotec_touba_Audio67606_PlaylistManager_broadcast_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_FILENAME, outputFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Needs a non-null playlist and a non-empty filename; anything else, or an IOException from
     * save, ends in ERROR_SAVING and an ERROR broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String outputFilename)
    {
        if (playlist != null && outputFilename != null && !"".equals(outputFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, where a CANCEL arriving mid-save can mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, outputFilename);
                // SAVED is stored before the broadcast so receivers that call isSaving see the
                // save as finished.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(outputFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFilename, null);
    }

    /**
     * Returns null for a stale file, a missing file, a read error, or a cancelled or failed read.
     * A cancelled read leaves the status at LOADING; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            // The time is taken before the load, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example with maxAgeMillisecs 86,400,000: a loader timestamp 90,000,000 ms before
                // now gives that age, which exceeds the limit, so the status is STALE and null is
                // returned; a timestamp later than now gives a negative age and is STALE too. With
                // maxAgeMillisecs 0 or less any age is accepted.
                long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent makes the playlist current
                    // and broadcasts PLAYLIST_LOADED.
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
        return playlist;
    }

    /**
     * Sends the status set just before the call; each id argument is added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(com_brirotec_touba_Audio67606_PlaylistManager_broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an EXPAND request may end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static final String com_brirotec_touba_Audio67606_PlaylistManager_broadcast_PLAYLIST_LOADED =
            "com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String com_brirotec_touba_Audio67606_PlaylistManager_broadcast_PLAYLIST_NOT_LOADED =
            "com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String com_brirotec_touba_Audio67606_PlaylistManager_broadcast_PLAYLIST_EXPANDED =
            "com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String com_brirotec_touba_Audio67606_PlaylistManager_broadcast_PLAYLIST_SAVED =
            "com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String com_brirotec_touba_Audio67606_PlaylistManager_broadcast_ERROR =
            "com.brirotec.touba.Audio67606.PlaylistManager.broadcast.ERROR";


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is still busy on the worker thread;
     * it only marks the running loader or expander cancelled, and the worker thread reads those
     * marks.
     */
    @Override
    public void onDestroy()
    {
        // We can't leave an unfinished save, but we can abandon an unfinished load
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one request at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (com_brirotec_touba_Audio67606_PlaylistManager_LOAD.equals(action)) {
                // LOADING is stored first so isLoading is true while the file is read; a missing
                // or empty filename then turns it into ERROR_LOADING with an ERROR broadcast.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_FILENAME);
                if (filename != null && !"".equals(filename)) {
                    // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                    // createLoadIntent always sends 0, which turns the limit off.
                    final long maxAgeMillisecs = intent.getLongExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals outranks the load result, so a playlist read
                    // before CANCEL arrived is not made current.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) &&
                            expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(com_brirotec_touba_Audio67606_PlaylistManager_broadcast_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast so receivers
                                // that call getCurrentPlaylist get it.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_FILENAME, filename);
                                broadcastIntent.putExtra
                                        (com_brirotec_touba_Audio67606_PlaylistManager_extra_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(com_brirotec_touba_Audio67606_PlaylistManager_broadcast_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing loaded.
                            broadcastIntent.putExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_STATUS, status.name());
                            broadcastIntent.putExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (com_brirotec_touba_Audio67606_PlaylistManager_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist; with none, the request ends in ERROR_EXPANDING and an
                // ERROR broadcast without ids.
                final Playlist currentPlaylist = Audio67606_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_TRACK_TYPES_RES_ID, 0);
                    final String outputFilename = intent.getStringExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(outputFilename) &&
                            intent.getBooleanExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A CANCEL that came in before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            String[] files, titles, descriptions, types;
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while it runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                types = resources.getStringArray(typesResId);
                                expander.title = currentPlaylist.title;
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                // The metadata copied just above from the current playlist carries
                                // over into the expanded one.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation seen after expanding outranks the result, so a cancelled
                    // expansion never replaces the current playlist.
                    if (this.expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist, which becomes current just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(com_brirotec_touba_Audio67606_PlaylistManager_broadcast_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs in this same request after the broadcast, so
                            // PLAYLIST_EXPANDED comes before PLAYLIST_SAVED or the save error, and
                            // status moves from EXPANDED to SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, outputFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (com_brirotec_touba_Audio67606_PlaylistManager_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(com_brirotec_touba_Audio67606_PlaylistManager_extra_FILENAME));
            } else if (com_brirotec_touba_Audio67606_PlaylistManager_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread for each start request, before IntentService queues the intent, so
     * CANCEL takes effect at once instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null) {
            if (com_brirotec_touba_Audio67606_PlaylistManager_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which ends in onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
