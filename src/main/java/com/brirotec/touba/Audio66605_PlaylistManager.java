/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll it through readStatus, isLoading,
 * isExpanding and isSaving. A load reads a file through Playlist.PlaylistLoader and, if it is new
 * enough, stores the result in the static currentPlaylist. Expand and save both read
 * currentPlaylist, so they depend on a prior load or setCurrentPlaylist. A CANCEL request is
 * caught in onStartCommand on the main thread, which flags the active loader and expander while
 * the worker thread is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous 
 * task requests in a service on a separate handler thread.
 * <p/>
 */
public class Audio66605_PlaylistManager extends IntentService {

	/**
	 * Request actions; onHandleIntent dispatches on these.
	 */
	static final String ACTION_LOAD = "com.brirotec.touba.Audio66605.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.brirotec.touba.Audio66605.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.brirotec.touba.Audio66605.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.brirotec.touba.Audio66605.PlaylistManager.action.CANCEL";

	/**
	 * Outcome actions, sent only through the LocalBroadcastManager created in onCreate.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.brirotec.touba.Audio66605.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so getPrefix matches the actions but not
	 * these.
	 */
	static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age of a loaded playlist file.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	/**
	 * Name of the shared preferences holding the status.
	 */
	private static final String prefsPlaylistManager = "com.brirotec.touba.Audio66605.PlaylistManager";

	/**
	 * Preference key of the status.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * A playlist controlled by this object.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Prefix of the action strings of this service.
	 */
	private static String actionPrefix = "com.brirotec.touba.Audio66605.PlaylistManager.";

	/**
	 * Loader for reading and writing a playlist file.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	
	/**
	 * Builder for expanding a playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Broadcaster for signaling responses.
	 */
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Audio66605_PlaylistManager() {
        // Name given to the worker thread that runs onHandleIntent.
        super("Audio66605_PlaylistManager");
    }
    
    /**
     * Create Intent for loading a playlist.
     * @param ctxt Context.
     * @param filename Optional file to load playlist from.
     * @return Intent.
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted; without this extra, onHandleIntent would fall back to ONE_DAY_MILLIS.
        Intent intent = new Intent(ACTION_LOAD, null, ctxt, Audio66605_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
       return(intent);
    }
    
    /**
     * Load a playlist file.
     * @param filename Name of file to read/write playlist with.
     * @param maxAgeMillis If > 0, if loaded file older than this (in milliseconds), it is treated as stale.
     * @return Loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Stays null unless the file loads and passes the age check, so the caller reads a null
    	// return as "not loaded" and looks at status for the reason.
    	Playlist result = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// Captured before loading, so the age is measured against when the request began
    			// rather than when reading finished.
    			long now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			// A cancelled load returns null and leaves the status as the caller set it (LOADING
    			// from onHandleIntent); a failed one sets ERROR_LOADING.
    			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    				// Example: maxAgeMillis 86400000 and a timestamp 2 hours old give ageMillis
    				// 7200000, so the playlist is FRESH; a timestamp in the future gives a
    				// negative age and is STALE unless the age check is off.
    				long ageMillis = now - playlistLoader.timestamp;
    				if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
   					result = playlistLoader.getPlaylist(this);
   					setStatus(PlaylistStatus.FRESH);
   					// AudioService receives the playlist before onHandleIntent broadcasts
   					// PLAYLIST_LOADED.
   					AudioService.onPlaylistLoaded(result);
    				}
    				else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
    			else if (playlistLoader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e) {
    			// Not an error if file does not exist.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			// Any IOException other than a missing file counts as a load error.
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return(result);
    }
    
    /**
     * Static so that activities can query the status the service last persisted. Without a stored
     * key it returns UNKNOWN, and valueOf throws IllegalArgumentException for a stored string that
     * names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefsreader = ctxt.getSharedPreferences(prefsPlaylistManager, Context.MODE_PRIVATE);
    	if (prefsreader != null && prefsreader.contains(STATUS)) {
    		result = PlaylistStatus.valueOf(PlaylistStatus.class, prefsreader.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return(result);
    }

	public static String getPrefix() {
		return actionPrefix;
	}
	
	/**
	 * currentPlaylist is static, so a value set here is what the next EXPAND or SAVE request works
	 * on.
	 */
	static void setCurrentPlaylist(Playlist plist) {
		currentPlaylist = plist;
	}

	/**
	 * Save the playlist file.
	 * @param plist Playlist to save.
	 * @param filename Name of file to save as.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		// Starts as true so that a null playlist or an empty filename falls through to
		// ERROR_SAVING and an error broadcast.
		boolean error = true;
		if (plist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(plist);
			if (playlistLoader == null) {
				return;
			}
			try {
				// Cleared before the write, so only an IOException from save turns it back on.
				error = false;
				playlistLoader.save(this, filename);
				// The status is persisted before the broadcast, so a receiver that calls
				// readStatus sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				error = true;
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the persisted copy in step; commit writes synchronously, so readStatus
	 * on another thread sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio66605_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus stat) {
    	SharedPreferences prefswriter = getSharedPreferences(prefsPlaylistManager, Context.MODE_PRIVATE);
    	if (prefswriter != null) {
    		SharedPreferences.Editor editor = prefswriter.edit();
    		if (editor != null) {
    			editor.putString(key, stat.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Receivers learn the reason from EXTRA_STATUS, so callers set the status first; filename and
	 * id are added only when they are not null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio66605_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(Audio66605_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading, since an expand can replace currentPlaylist.
	 */
	static boolean isLoading(ContextWrapper ctxt) {
		PlaylistStatus stat = readStatus(ctxt);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand may end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper ctxt) {
		PlaylistStatus stat = readStatus(ctxt);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it must exist before the first onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left to finish; a pending or running load and
		// any active expander are cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
				// Got LOAD request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(Audio66605_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
				Playlist plist = null;
				if (filename != null && !"".equals(filename)) {
					// Load the playlist from file.
					plist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (plist != null) {
						// Send result back.
			    		if (plist != null) {
			        		Intent resultIntent = new Intent();
			        		resultIntent.setAction(ACTION_PLAYLIST_LOADED);
			        		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// currentPlaylist is set before the broadcast, so receivers can fetch
			        		// it through getCurrentPlaylist.
			        		currentPlaylist = plist;
			    	    	resultIntent.putExtra(Audio66605_PlaylistManager.EXTRA_FILENAME, filename);
			    	    	resultIntent.putExtra(Audio66605_PlaylistManager.EXTRA_PLAYLIST_ID, plist.id);
			        		broadcastManager.sendBroadcast(resultIntent);
			    		}
					}
					else {
		        		// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
		        		Intent resultIntent = new Intent();
		        		resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		        		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    	resultIntent.putExtra(Audio66605_PlaylistManager.EXTRA_STATUS, status.name());
		    	    	resultIntent.putExtra(Audio66605_PlaylistManager.EXTRA_FILENAME, filename);
		        		broadcastManager.sendBroadcast(resultIntent);
					}
				}
				else {
					// A null or empty filename is treated as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
    		else if (ACTION_EXPAND.equals(action)) {
				// Got EXPAND request.
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever playlist the last load, expand or
				// setCurrentPlaylist left here.
				Playlist source = currentPlaylist;
				if (source != null) {
	    	    	String id = source.id;
					Playlist result = null;
	    			Resources res = null;
					// Each array is read by its resource id, so all four extras must be supplied
					// by the sender.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A save after expansion needs both the flag and a filename other than empty.
		        	boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before this point stops expansion before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else {
						if (source != null) {
							res = getResources();
							if (res != null) {
								// The expander takes id and title from the source and its metadata
								// is copied next; the four arrays then go to expand, and build
								// produces the new playlist.
								playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
					    			playlistExpander.description = source.description;
					    			playlistExpander.artwork = source.artwork;
					    			playlistExpander.author = source.author;
					    			playlistExpander.category = source.category;
									Playlist.PlaylistExpander itemAdder = playlistExpander.expand(files, titles, descriptions, trackTypes);
				    				result = itemAdder.build();
								}
							}
						}
					}
					// A cancel during expansion wins over a result that was built.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (result != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService is handed the expanded result.
		    			AudioService.onPlaylistExpanded(result);
						// Send result back.
			    		if (result != null) {
			        		Intent resultIntent = new Intent();
			        		resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			        		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The expanded playlist replaces the source, so a later SAVE writes
			        		// the expanded version.
			        		currentPlaylist = result;
			    	    	resultIntent.putExtra(Audio66605_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
			        		broadcastManager.sendBroadcast(resultIntent);
			    		}

			        	// The save runs in the same worker call, so the status goes from EXPANDED
			        	// to SAVING and then to SAVED or ERROR_SAVING.
			        	if (saveAfterExpand) {
			        		savePlaylist(result, filename);
			        	}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// There was no current playlist, so no playlist id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
    		else if (ACTION_SAVE.equals(action)) {
    			// Got SAVE request.
				setStatus(PlaylistStatus.SAVING);
    			// If no playlist was loaded, savePlaylist receives null and reports ERROR_SAVING.
    			Playlist playlist = currentPlaylist;
    			String filename = intent.getStringExtra(Audio66605_PlaylistManager.EXTRA_FILENAME);
    			savePlaylist(playlist, filename);
			}
    		else if (ACTION_CANCEL.equals(action)) {
    			// Cancellation is handled in onStartCommand().
			}
		}
    }

	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running work
	 * instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it when it arrives.
		return(super.onStartCommand(intent, flags, startId));
	}

}
