/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers build request intents from the action
 * and extra names below, and onHandleIntent dispatches on the action. The load, expand and save
 * paths each record a PlaylistStatus in the status field and in a private preferences file, so
 * other components can poll it through readStatus and the is* helpers. A loaded or expanded
 * playlist is kept in the static lastPlaylist, which expand and save read as their source. Cancel
 * requests act in onStartCommand on the main thread: they flag the running loader or expander and
 * stop the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Load, expand or save playlist
 */
public class Audio67605_PlaylistManager extends IntentService {

    // action names
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * Action and broadcast names are built from getPrefix(). It returns a literal, so these
     * static initializers do not depend on any other field.
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // extra names
    private static final String EXTRA_FILENAME = "com.brirotec.touba"
            + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers can turn it back into
     * a PlaylistStatus with valueOf.
     */
    private static final String EXTRA_STATUS = "com.brirotec.touba"
            + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba"
            + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras name string-array resources read in the expand path; a missing
     * extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.brirotec.touba"
            + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the expand request's file name is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day, used when a load request carries no maximum age
    private static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT_VALUE = 86400000L;

    // preference file and key
    private static final String PREFERENCES_NAME = "com.brirotec.touba.Audio67605.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(). readStatus parses it back with valueOf, so only enum names, as
     * putStatus writes, may be stored under this key.
     */
    private static final String PREF_STATUS = "STATUS";

    // broadcast action names
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast."
            + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast."
            + "PLAYLIST_NOT_LOADED";
    /**
     * Carries the status plus the file name or playlist id when the caller knows it; see
     * broadcastError.
     */
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast."
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast."
            + "PLAYLIST_SAVED";

    /**
     * The most recently loaded or expanded playlist, shared with other components.
     */
    private static Playlist lastPlaylist;
    /**
     * Replaced for every load and every save. It is kept in a field so that onStartCommand and
     * onDestroy, on the main thread, can mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value last written by setStatus. It is volatile because onDestroy reads it on
     * the main thread while onHandleIntent writes it on the worker thread. broadcastError and the
     * not-loaded broadcast report it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created for each expand request; onStartCommand and onDestroy cancel it through this field.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, which the framework runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request in onStartCommand. This class never resets it, so it applies to
     * every later load or expand that this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio67605_PlaylistManager() {
        super("Audio67605_PlaylistManager");
    }

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, so any playlist that reads without error counts as fresh. The one-day default
     * applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio67605_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader and returns the playlist only when it loaded and
     * is fresh enough. Every other outcome returns null and leaves the reason in status: STALE,
     * NOT_FOUND or ERROR_LOADING. A cancel sets nothing here and is detected by the caller.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // loading was cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 86400000 and a timestamp two days old, age is
                    // 172800000, which is over the limit, so the status is STALE. A negative age
                    // means the timestamp lies after now and also counts as stale. A maxAge of 0
                    // or less skips the check.
                    final long age = now - loader.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to keep NOT_FOUND separate from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored by putStatus, so any component with a context can use it, not only
     * this service. Returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences playlistManagerSharedPreferences = contextWrapper
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (playlistManagerSharedPreferences != null) {
            if (playlistManagerSharedPreferences.contains(PREF_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(playlistManagerSharedPreferences.getString(
                        PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Public so other components can build the same action names. It must return a constant,
     * because the static fields above call it during class initialization.
     */
    public static String getPrefix() {
        return "com.brirotec.touba.Audio67605.PlaylistManager.";
    }

    /**
     * Lets other components replace the playlist that expand and save requests work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio67605_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * Needs a playlist and a non-empty file name; otherwise it reports ERROR_SAVING with an error
     * broadcast. On success SAVED is stored before the saved broadcast, so receivers that read the
     * status see it.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist and goes into the shared field; onDestroy skips
            // cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the preferences file stay in step.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus(PREF_STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(final String playlistFileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller sends its
     * broadcast.
     */
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences playlistManagerSharedPreferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (playlistManagerSharedPreferences != null) {
            final SharedPreferences.Editor editor = playlistManagerSharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes status.name(), so callers set the failure status first. The file name and playlist
     * id are added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Like isLoading and isSaving, this answers from the stored status rather than from a running
     * instance, so callers need no reference to the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand request can end in a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a load is only cancelled if we are not saving
        if (status != PlaylistStatus.SAVING) {
            // The loader field also holds the save loader, so the SAVING check keeps a running
            // save from being marked cancelled when the service stops.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // cancel loading
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // cancel expanding
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this on its worker thread one intent at a time, so load, expand and
        // save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the name is checked, so isLoading reports true for a
                // moment even for a request that is then rejected.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; the 0 from createLoadIntent turns the age check
                // off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        EXTRA_MAX_AGE_MILLISECS_DEFAULT_VALUE);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // the read reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so that receivers calling getCurrentPlaylist()
                            // get this playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            // Receivers get only the id; the playlist itself is fetched with
                            // getCurrentPlaylist().
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING. A failed read gives
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand works on whatever lastPlaylist holds, as set by an earlier load, expand
                // or setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the shared static field, so a concurrent setCurrentPlaylist() cannot swap
                // the source during the expand.
                final Playlist source = lastPlaylist;
                if (source != null) {
                    final String sourcePlaylistId = source.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;
                    // A null file name does not equal the empty string, so the save extra is still
                    // read. savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(playlistFileName)) {
                        // if a playlist filename is specified
                        // it's ok to save afterwards
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        // if no playlist filename is specified
                        // there's nowhere to save our expanded playlist
                        saveAfterExpanding = false;
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel received earlier ends the request before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source id and title, and the
                                // assignments below copy the rest of the source metadata into the
                                // expanded playlist.
                                expander = new Playlist.PlaylistExpander(source.id, source.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    expander.author = source.author;
                                    expander.url = source.url;
                                    expander.description = source.description;
                                    expander.artwork = source.artwork;
                                    expandedPlaylist = expander
                                            .expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during the expand outranks any result, as in the load path.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored and AudioService told before the broadcast.
                        // lastPlaylist is replaced before sending, so receivers and the save below
                        // see the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            // add playlist id extra even if we are going to save the playlist
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in the same request after the expanded broadcast, so
                        // receivers get that broadcast before the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no playlist in lastPlaylist there is nothing to expand, and the error
                    // broadcast carries neither a name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds; savePlaylist sets SAVING again and reports
                // ERROR_SAVING if there is no playlist or no name.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the cancel intent arrives, before it is queued, so it can
        // flag work already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // cancel loading
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // cancel expanding
                expander.cancel();
            }
            // stopSelf() asks the system to stop the service. onDestroy then also cancels a
            // pending or running expander, and a pending or running loader unless a save is in
            // progress.
            stopSelf();
        }
        // The cancel intent still goes to super, which queues it; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
