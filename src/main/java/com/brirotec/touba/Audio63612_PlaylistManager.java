/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * in-memory current playlist from string-array resources, or saves a playlist to a file. The
 * action of each request intent picks a branch in onHandleIntent. That branch records its progress
 * through setStatus, both in the status field and in private shared preferences, and then reports
 * the outcome with a local broadcast. The static currentPlaylist outlives service instances: a
 * successful load or expand replaces it, and expand and save read it. A cancel intent is caught in
 * onStartCommand before it is queued, and it sets flags that the running branch checks after its
 * loader or expander returns.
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

public class Audio63612_PlaylistManager extends IntentService {

    /**
     * Serves as the shared preferences file name and as the prefix of every request and broadcast
     * action, so readStatus and saveStatus must use the same value.
     */
    private final static String THIS_CLASS = "com.brirotec.touba.Audio63612.PlaylistManager";

    /**
     * Key under which the latest status name is stored in the preferences file named by
     * THIS_CLASS.
     */
    private final static String STATUS = "STATUS";

    private static final String ACTION_LOAD = THIS_CLASS + ".action.LOAD";
    private static final String ACTION_EXPAND = THIS_CLASS + ".action.EXPAND";
    private static final String ACTION_SAVE = THIS_CLASS + ".action.SAVE";
    private static final String ACTION_CANCEL = THIS_CLASS + ".action.CANCEL";

    private static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so that it outlives each service instance and the static accessors can reach it
     * without a running service; EXPAND and SAVE read it, and a successful load or expand replaces
     * it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces these objects on the worker thread, so a cancel marks whichever instance is
     * current.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus and is read when error and not-loaded broadcasts
     * are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared; it is checked after a load
     * and before an expansion.
     */
    private volatile boolean cancelled;

    public Audio63612_PlaylistManager() {
        super(Audio63612_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which switches off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
          Intent intent = new Intent(context, Audio63612_PlaylistManager.class);
          intent.setAction(ACTION_LOAD);
		  intent.putExtra(EXTRA_FILENAME, fileName);
		  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
          return intent;
      }

    /**
     * Returns the parsed playlist, or null when the file is missing, fails to load, is stale or
     * the loader was cancelled; cancellation records no status here and is left for onHandleIntent
     * to detect.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // The loader is stored in the field before use so that a cancel arriving during the load
        // can reach it.
        if (null == (fileLoader = new Playlist.PlaylistLoader())) {
            return playlist;
        }
        try {
            
            // Age is measured from the time before loading began, so a slow load does not add to
            // it.
            long now = System.currentTimeMillis();
            fileLoader.load(this, fileName);
            if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                // Example: now 10,000, timestamp 4,000 gives age 6,000; with a maximum of 5,000
                // the file is STALE and null is returned; a timestamp later than now gives a
                // negative age, which is also STALE.
                long fileAge = (now - fileLoader.timestamp);
                // A positive maximum age rejects files older than it
                if (maxAgeMilliseconds > 0 &&
                    (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
				playlist = fileLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told of the new playlist before onHandleIntent sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} else if (fileLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, so callers can query it from any context without
     * binding to the service; with no stored value it returns UNKNOWN, and a stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
            context.getSharedPreferences(THIS_CLASS, MODE_PRIVATE);
        if (null != sharedPreferences) {
            if (sharedPreferences.contains(STATUS)) {
                String statusName = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * Receivers can match the request and broadcast actions above on this prefix.
     */
    public static String getPrefix() {
        return THIS_CLASS + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to fileName and announces PLAYLIST_SAVED; a null playlist, a null or
     * empty name, or an IOException all end in ERROR_SAVING and an error broadcast that carries
     * fileName, which may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        if (null != playlist &&
            null != fileName && !"".equals(fileName)) {
            // SAVING is set before the loader starts writing, which tells onDestroy to leave this
            // loader running.
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (null == fileLoader) {
                return;
            }
            try {
                fileLoader.save(this, fileName);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the persisted
     * copy read by readStatus hold the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(THIS_CLASS + ".broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a receiver that calls readStatus after the broadcast that
     * follows sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
            getSharedPreferences(THIS_CLASS, MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a receiver that calls readStatus after the
                // broadcast that follows sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; fileName and playlistId are added only when non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(THIS_CLASS + ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in
     * savePlaylist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, which uses the manager for every reply; local broadcasts
        // stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A running save is left to finish; a running or pending load is marked cancelled by
    	// setting its state directly, and a pending or running expansion is cancelled.
    	if (status != PlaylistStatus.SAVING
                && null != fileLoader
                && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the checks, so readers see a load in progress.
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // after one day
                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                Playlist returnedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
                // Cancellation is checked after the load returns and takes precedence over any
                // result; a cancelled expander held by this instance also counts.
                if (cancelled
                    || (null != fileLoader && fileLoader.isCancelled())
                    || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                // status now carries the reason recorded by loadPlaylist, such as STALE or
                // NOT_FOUND, and the not-loaded broadcast passes it on.
                if (null == returnedPlaylist) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(THIS_CLASS + ".broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(THIS_CLASS + ".broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = returnedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, returnedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist; when that is null the request
                // ends in ERROR_EXPANDING with no playlist id.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (null != unexpandedPlaylist) {
                    playlistId = unexpandedPlaylist.id;
                    // Missing resource extras become id 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with the flag true and fileName null, the result of
                    // !"".equals(null) is true, so savePlaylist runs and reports ERROR_SAVING;
                    // only an empty name turns saving off.
                    boolean saveExpandedPlaylistToDisk =
                        !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The body runs once; the cancelled flag is checked before any expansion work
                    // begins.
                    do {
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast(null, unexpandedPlaylist.id);
                            return;
                        } else {
                            if (null != unexpandedPlaylist) {
                                Resources resources = getResources();
                                if (null != resources) {
                                    // The expander is stored in the field before expand runs so
                                    // that a cancel from onStartCommand can reach it
                                    // mid-expansion; it inherits the unexpanded playlist's
                                    // metadata.
                                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                                                    unexpandedPlaylist.title);

                                    if (null != expander) {
                                        String[] files = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        expander.author = unexpandedPlaylist.author;
                                        expander.url = unexpandedPlaylist.url;
                                        expander.description = unexpandedPlaylist.description;
                                        expander.artwork = unexpandedPlaylist.artwork;
										expandedPlaylist = expander.expand(files, titles, descriptions,
                                                       trackTypes).build();
									}
								}
                            }
                        }
                    } while (false);
                    // A cancellation during expand wins over any playlist it produced.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(THIS_CLASS + ".broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the expanded broadcast, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylistToDisk) {
                            savePlaylist(expandedPlaylist, fileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // reaches work already running; stopSelf leads to onDestroy, and the queued CANCEL
            // intent itself does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != fileLoader) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
