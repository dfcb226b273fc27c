/*
 * Runs playlist work for the app on the IntentService worker thread, one queued intent at a time:
 * LOAD reads a playlist file, EXPAND builds a fuller playlist from the current one plus four
 * string-array resources and can save it afterwards, and SAVE writes the current playlist to a
 * file. Each step records its progress in the volatile status field and mirrors it into
 * SharedPreferences, so the static isLoading, isExpanding and isSaving checks can be asked from
 * other components without a service instance. Results go out as local broadcasts. The current
 * playlist lives in a static field shared by the loader, EXPAND, SAVE and the static getter and
 * setter, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist call. CANCEL is caught in
 * onStartCommand on the main thread, because onHandleIntent only sees it after the running job has
 * finished.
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

public class Audio65990_PlaylistManager
    extends IntentService
{
    /**
     * Default maximum playlist age, used when a LOAD intent has no max-age extra: 24 * 60 * 60 *
     * 1000 = 86,400,000 ms, one day.
     */
    private static final long DAY_MILLISECS = 86400000L;

    private static final PlaylistStatus STATUS_DEFAULT = PlaylistStatus.UNKNOWN;
    private static final String STATUS_SP_NAME = "STATUS";

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread to
     * cancel work in progress, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance, which ends once its queue is empty, and stays
     * readable through getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;


    /**
     * Max age is set to 0, and loadPlaylist only checks staleness when the max age is above 0, so
     * loads started with this intent never end as STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio65990_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    public Audio65990_PlaylistManager()
    {
        super("Audio65990_PlaylistManager");
    }

    /**
     * Returns the playlist only when the load succeeded and is fresh enough; otherwise returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled load also returns null but
     * leaves status at LOADING, and onHandleIntent then turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The age is measured from when this load began, not from when it finished.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // start, the age exceeds the limit and the result is STALE. A timestamp later
                    // than start gives a negative age and is also treated as STALE.
                    long age = start - loader.timestamp;
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }
                else if(loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted and returns UNKNOWN when nothing has been stored
     * yet. The stored string must be an enum constant name, which is what saveStatusPref writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = STATUS_DEFAULT;
        // Same preferences file name as in saveStatusPref, so the two must stay the same. Mode 0
        // is Context.MODE_PRIVATE.
        SharedPreferences pref = context.getSharedPreferences("com.brirotec.touba.Audio65990.PlaylistManager", 0);
        if(pref != null)
        {
            if(pref.contains(STATUS_SP_NAME))
            {
                String defValueStr = STATUS_DEFAULT.name();
                String stateStr = pref.getString(STATUS_SP_NAME, defValueStr);
                status = PlaylistStatus.valueOf(stateStr);
            }
        }

        return status;
    }

    /**
     * Base for action and broadcast names only. Extras use the separate literal
     * "com.brirotec.touba.PlaylistManager.extra." keys, which receivers must match exactly.
     */
    public static String getPrefix()
    {
        return "com.brirotec.touba.Audio65990.PlaylistManager.";
    }
    
    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING and an ERROR broadcast. Otherwise status
     * goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Assigning loader while status is SAVING is what makes onDestroy leave this loader
        // uncancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }
    /**
     * Keeps the field and the persisted copy in step. commit blocks the worker thread until the
     * write finishes.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref(STATUS_SP_NAME, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String name, PlaylistStatus val)
    {
        SharedPreferences sp = getSharedPreferences("com.brirotec.touba.Audio65990.PlaylistManager", 0);
        if(sp != null)
        {
            SharedPreferences.Editor edit = sp.edit();
            if(edit != null)
            {
                edit.putString(name, val.name());
                edit.commit();
            }
        }
    }

    /**
     * Puts the current status into the broadcast, so every caller sets the error status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }
    /**
     * EXPANDING counts as expanding, as loading and as saving in these three checks.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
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
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy()
    {
        // A loader in progress is cancelled unless a save is under way, so a write is not cut off
        // when the service stops.
        if(status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null)
        {
            if(expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if((getPrefix() + "action.LOAD").equals(action))
        {
            // LOADING is stored before the filename is checked, so isLoading is true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
            // Falls back to one day when the extra is missing. createLoadIntent always supplies 0
            // instead.
            long maxAgeMillis = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DAY_MILLISECS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Any one of the three cancellation flags makes the load count as cancelled, even if a
            // playlist was returned.
            if(cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new one.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason no playlist was returned: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if((getPrefix() + "action.EXPAND").equals(action))
        {
            // Needs a current playlist from an earlier LOAD or setCurrentPlaylist. Without one it
            // reports ERROR_EXPANDING with neither a filename nor an id.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = loadedPlaylist;
            String playlistId = null;
            if(playlist != null)
            {
                playlistId = playlist.id;
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The four string arrays are passed as resource IDs in the intent; each missing extra
            // reads as 0.
            int filesId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
            boolean saveAfter = false;
            // The save flag is skipped only for an empty filename. A null filename with the flag
            // set reaches savePlaylist, which reports ERROR_SAVING.
            if(!"".equals(filename))
            {
                saveAfter = intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            Playlist expandedPlaylist = null;

            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                expandedPlaylist = null;
                return;
            }
            else if(playlist != null)
            {
                Resources res = getResources();
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                if(res != null)
                {
                    // The expander starts from the current playlist's id and title and gets its
                    // description, author, category and language copied in before expand. build
                    // then returns a new playlist.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if(expander != null)
                    {
                        files = res.getStringArray(filesId);
                        titles = res.getStringArray(titlesId);
                        descriptions = res.getStringArray(descriptionsId);
                        trackTypes = res.getStringArray(trackTypesId);

                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.language = playlist.language;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after expand returns, so a cancel that arrived during expansion is reported
            // instead of the result.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(expandedPlaylist != null)
            {
                // Order: status EXPANDED, AudioService notified, static playlist replaced,
                // broadcast sent, then the optional save, which moves status on to SAVING and then
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if(saveAfter)
                {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if((getPrefix() + "action.SAVE").equals(action))
        {
            // Saves the current static playlist. If none is set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        }
        else if((getPrefix() + "action.CANCEL").equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
