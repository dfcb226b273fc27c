/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording each step's status in
 * SharedPreferences. A load reads a file through a PlaylistLoader, rejects it if it is older than
 * the allowed age, and stores the result in the static currentPlaylist. An expand takes that
 * playlist and four string-array resource ids from the intent, builds a fuller playlist with a
 * PlaylistExpander, replaces currentPlaylist with it, and can save it straight away. A save writes
 * currentPlaylist to a named file. Cancel requests act from onStartCommand on the main thread, so
 * the worker and main threads share the loader, expander and cancelled fields.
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
 * Runs load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Each step's status is written to SharedPreferences so other components can read it through
 * readStatus without binding to the service.
 */
public class Audio73870_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; load and expand write it on success, the
     * expand and save actions read it as their input, and other classes reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Latest step of the running request; it is also persisted through updateStatus, and its name
     * goes into error and not-loaded broadcasts as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader for the current load or save, replaced on each call; onStartCommand and onDestroy
     * read it on the main thread to mark it CANCELLED while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand assigns this, setting it true; the load and expand branches check it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Every result broadcast goes through this manager, so only receivers registered with it in
     * this process get them.
     */
    private LocalBroadcastManager broadcaster;

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73870_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getPrefix() {
        // PREFIX is also the SharedPreferences file name that readStatus and persistStatus use.
        return PREFIX;
    }

    public Audio73870_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio73870_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it exists before the first onHandleIntent call, which every branch needs
        // for broadcasting.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching status or sending a broadcast.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            updateStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms (24 hours) applies only when the intent has no max-age
            // extra; createLoadIntent always sets 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

            // A missing or empty name fails before any loader is created; a null name leaves
            // EXTRA_FILENAME out of the error broadcast, while "" is sent as is.
            if ((fileName == null) || "".equals(fileName))
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // The expander may remain from an earlier expand request, so a cancel of that expander
            // also marks this load as cancelled.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Receivers read the reason from EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null)
            {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(notLoadedIntent);
                return;
            }

            if (playlist != null)
            {
                // Broadcasts the Intent to receivers in this application.
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast goes out, so a receiver that calls
                // getCurrentPlaylist sees the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            updateStatus(PlaylistStatus.EXPANDING);

            // Expanding works on whatever the last successful load, expand or setCurrentPlaylist
            // left here.
            final Playlist playlist = currentPlaylist;

            final String playlistId = (playlist != null) ? playlist.id : null;
            // Each id defaults to 0 when the extra is missing, but all four are passed to
            // getStringArray, so the caller must supply ids of real string-array resources.
            final int[] filesResId = new int[]{ intent.getIntExtra(EXTRA_FILES_RES_ID, 0)};
            final int[] titlesResId = new int[]{ intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)};
            final int[] descriptionsResId = new int[]{ intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)};
            final int[] trackTypesResId = new int[]{ intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)};
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null name gets past the "" check here, and if EXTRA_SAVE_AFTER_EXPANDING is true
            // savePlaylist later reports ERROR_SAVING for it.
            final boolean saveAfter = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // With no current playlist the error broadcast carries neither a file name nor a
            // playlist id.
            if (playlist == null)
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist builtPlaylist = null;

            if (cancelled)
            {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                final Resources resources = getResources();
                if (resources != null)
                {
                    // Kept in a field so onStartCommand and onDestroy can cancel it while expand
                    // runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null)
                    {
                        final String[] files = resources.getStringArray(filesResId[0]);
                        final String[] titles = resources.getStringArray(titlesResId[0]);
                        final String[] descriptions = resources.getStringArray(descriptionsResId[0]);
                        final String[] types = resources.getStringArray(trackTypesResId[0]);

                        // The built playlist gets its category, author, description and url from
                        // the current playlist; only the tracks come from the resource arrays.
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.url = playlist.url;
                        builtPlaylist = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }

            // Catches a cancel that arrived while expand was running.
            if (expander != null && expander.isCancelled())
            {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (builtPlaylist != null)
            {
                updateStatus(PlaylistStatus.EXPANDED);

                // AudioService is told about the new playlist before the broadcast is sent.
                AudioService.onPlaylistExpanded(builtPlaylist);

                // Broadcasts the Intent to receivers in this application.
                if (builtPlaylist != null)
                {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later save action writes
                    // the expanded form.
                    currentPlaylist = builtPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }

                if (saveAfter)
                    savePlaylist(builtPlaylist, fileName);
            }
            else
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            updateStatus(PlaylistStatus.SAVING);

            final Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // savePlaylist checks the playlist and name itself; an invalid one moves status from
            // SAVING to ERROR_SAVING.
            savePlaylist(playlist, fileName);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (storage != null)
                {
                    // Setting the state is how a running loader is cancelled; nothing is called on
                    // it.
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass, which queues it; onHandleIntent
        // treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone; only a load that is running or
        // pending is cancelled.
        if (
                status != PlaylistStatus.SAVING &&
                storage != null &&
                (storage.isRunning() || storage.isPending()))
        {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
            (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when the key has never been written; valueOf needs the stored text to be a
     * PlaylistStatus name, and here only persistStatus writes this key, always with one.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            if (sharedPref.contains(KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here as well.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving here as well.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, with status set
     * to say which; on success status is FRESH and AudioService is notified.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        storage = new Playlist.PlaylistLoader();
        if (storage == null) return null;

        Playlist playlist = null;

        try {
            // Taken before load, so age is measured from when the request started.
            final long now = System.currentTimeMillis();

            storage.load(this, fileName);
            if (storage.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns null without changing status, which stays LOADING.
            if (storage.isCancelled() || storage.hasFailed()) return null;

            final long lastModified = storage.timestamp;
            final long ageMillis = now - lastModified;
            // Example: with maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago, age
            // 90,000,000 exceeds the limit and gives STALE; a timestamp in the future makes age
            // negative and also gives STALE; maxAgeMillis 0 skips the check.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
            {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = storage.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so catching it first is what lets a
            // missing file report NOT_FOUND and not ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();

            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // Every status change goes through here, keeping the field and the stored value in step.
        status = newStatus;

        persistStatus(KEY_STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // An empty or null name or no playlist fails before the loader is replaced.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // The new loader wraps the playlist to be written and replaces any loader from an earlier
        // load.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) return;

        try {
            storage.save(this, fileName);
            // SAVED is recorded before the saved broadcast, so a receiver calling readStatus sees
            // it.
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPref = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPref == null) return;

        final SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) return;

        // The enum name is stored so that readStatus can turn it back with valueOf.
        final String name = value.name();
        editor.putString(key, name);
        // commit writes synchronously, which is acceptable on the worker thread. readStatus sees
        // the new value as soon as this returns.
        editor.commit();
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets status before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Namespace for actions, broadcasts and the preferences file; the extras use their own fixed
     * prefix that does not include it.
     */
    private final static String PREFIX = "com.brirotec.touba.Audio73870.PlaylistManager.";

    public final static String ACTION_LOAD
            = PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND
            = PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE
            = PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL
            = PREFIX + "action.CANCEL";

    public final static String EXTRA_FILENAME
            = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID
            = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID
            = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID
            = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID
            = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_PLAYLIST_ID
            = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS
            = "com.brirotec.touba.PlaylistManager.extra.STATUS";
    public final static String EXTRA_MAX_AGE_MILLISECS
            = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING
            = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public final static String BROADCAST_PLAYLIST_LOADED
            = PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED
            = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED
            = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED
            = PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR
            = PREFIX + "broadcast.ERROR";

    /**
     * The only key written to the PREFIX preferences file.
     */
    private final static String KEY_STATUS = "STATUS";
}
