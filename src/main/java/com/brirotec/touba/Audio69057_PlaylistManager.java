/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in a field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any context. A loaded or expanded playlist goes into a
 * static current-playlist slot, which expand and save then read, so those requests need an earlier
 * successful load or expand. Cancel intents are acted on in onStartCommand on the main thread,
 * which flags the loader and expander that the worker checks after each step.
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

public class Audio69057_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names are built on ACTION_PREFIX and extra keys on EXTRA_PREFIX;
     * senders and receivers must use these exact strings.
     */
    final static String ACTION_PREFIX = "com.brirotec.touba.Audio69057.PlaylistManager.";
    final static String EXTRA_PREFIX = "com.brirotec.touba.PlaylistManager.";
    /**
     * Shared-preferences file holding the single "STATUS" key written by putStatus and read by
     * readStatus.
     */
    final static String PREFS_NAME = "com.brirotec.touba.Audio69057.PlaylistManager";

    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    final static String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    final static String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    final static String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    final static String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    final static String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    final static String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Maximum accepted playlist age in milliseconds; zero or negative accepts any age, and the
     * load handler defaults to one day when the extra is absent.
     */
    final static String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final static String INTENT_SERVICE_NAME =  "Audio69057_PlaylistManager";

    /**
     * Being static, it outlives the service instance that IntentService destroys once its queue
     * empties, so a later expand or save handled by a new instance still finds it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing here resets it within an instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last status written to preferences and is what the error and not-loaded
     * broadcasts report as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio69057_PlaylistManager()
    {
        super(INTENT_SERVICE_NAME);
    }

    /**
     * The explicit component makes the intent reach this service; the caller still has to start
     * it.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audio69057_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // always load
        return intent;
    }

    /**
     * Loads through a PlaylistLoader, compares the loader's timestamp with the start time, and
     * only for an accepted age builds the Playlist and hands it to AudioService, leaving FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while the load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before the read starts. Example: start at 10,000 ms and a loader timestamp
                // of 4,000 gives an age of 6,000, which a max age of 5,000 rejects as STALE.
                long loadedMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long ageMillis = loadedMillis - loader.timestamp;

                    // A negative age (timestamp later than the start time) counts as STALE unless
                    // maxAgeMillis is zero or negative, which accepts everything.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // Must precede the IOException catch, its superclass, or Java rejects it as
                // unreachable and NOT_FOUND could never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null if the loader was cancelled (the status is still LOADING) or failed (ERROR_LOADING).
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist goes straight to ERROR_SAVING with an error
     * broadcast; success returns early after the saved broadcast, and an IOException falls through
     * to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean badRequest = filename == null || "".equals(filename) || playlist == null;

        if (!badRequest)
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader; onDestroy skips cancelling it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(Audio69057_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(saved);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus from elsewhere
                // sees the value before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must expect either to be
     * missing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers call setStatus before this.
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These read the stored status, not an instance field, so they work without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand all
        // three checks return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast uses this manager, so none can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the queue empties or after stopSelf from a cancel; it marks a running or pending
     * loader cancelled and cancels an active expander.
     */
    @Override
    public void onDestroy()
    {
        // An in-progress save is left to finish.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so a bad request shows LOADING briefly
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                boolean goodRequest = filename != null && !"".equals(filename);

                if (goodRequest)
                {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked only after loadPlaylist returns, so once the cancel flag is set the
                // request is reported as CANCELLED_LOADING even if the read had finished.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist != null)
                {
                    Intent loaded = null;

                    if (playlist != null)
                    {
                        loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist already
                        // get the new playlist.
                        setCurrentPlaylist(playlist);
                        loaded.putExtra(
                            Audio69057_PlaylistManager.EXTRA_FILENAME, filename);
                        loaded.putExtra(
                            Audio69057_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loaded);
                    }
                }
                else
                {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoaded);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();

                if (basePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = basePlaylist.id;
                Playlist expandedPlaylist = null;

                // A missing extra gives 0, which Resources.getStringArray rejects with
                // Resources.NotFoundException, so all four ids must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String exportFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is true; savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(exportFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else if (basePlaylist != null)
                {
                    final Resources resources = getResources();

                    if (resources != null)
                    {
                        // Held in the field so a cancel from onStartCommand or onDestroy can reach
                        // it during expand.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                        if (expander != null)
                        {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                resources.getStringArray(descriptionsResId);

                            final String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            expander.author = basePlaylist.author;
                            expander.url = basePlaylist.url;
                            expander.description = basePlaylist.description;
                            expander.artwork = basePlaylist.artwork;

                            expandedPlaylist = expander
                                .expand(filenames, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }

                // Checked after expand and build return, so a cancel during expansion discards the
                // result.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which also becomes current below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        expanded.putExtra(
                            Audio69057_PlaylistManager.EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expanded);
                    }

                    // Runs after the expanded broadcast, so the status goes EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, exportFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; with no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
     * waiting behind a running request; the cancel intent is still queued and later ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // Set first so the worker's post-step checks see it even when no loader or
                // expander exists yet.
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
