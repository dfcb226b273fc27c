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
 * IntentService runs load, expand and save requests one at a time on a single worker thread. The
 * status is also written to shared preferences, so other components can query it through
 * readStatus without a reference to this service.
 */
public class Audio73872_PlaylistManager extends IntentService {
	
	/**
	 * All ACTION_* strings share the prefix returned by getPrefix(). The EXTRA_* keys use a
	 * different prefix.
	 */
	public static final String ACTION_LOAD = "com.brirotec.touba.Audio73872.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.brirotec.touba.Audio73872.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.brirotec.touba.Audio73872.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.brirotec.touba.Audio73872.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = "com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.brirotec.touba.Audio73872.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_ERROR = "com.brirotec.touba.Audio73872.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
	
	private static final String PREFS_NAME = "com.brirotec.touba.Audio73872.PlaylistManager";
    
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Created in onCreate, which runs before any request reaches onHandleIntent.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	// will be made accessible to other components
	private static Playlist sharedPlaylist;
	
	/**
	 * The current status of the manager.
	 * 
	 * @see PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Nothing here resets
	 * it, so once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy.
	 * During a save this holds the writer, not a reader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Keeps the expander from the most recent expand request, even after that request has
	 * finished.
	 */
	private volatile Playlist.PlaylistExpander expander;

    public Audio73872_PlaylistManager() {
        super("Audio73872_PlaylistManager");
    }
    
    static Intent createLoadIntent(final Context context, String filename) { 
        // a max age of 0 disables the staleness check
    	Intent intent = new Intent(ACTION_LOAD, null, context,
        		com.brirotec.touba.Audio73872_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // This must stay a long literal. An int stored under this key is not returned by
        // getLongExtra, which would then fall back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads a playlist taking its age into account.
     * 
     * @param filename	The file to load the playlist from
     * @param maxAgeMillis The maximum age of the playlist; 0 or less disables the check
     * 
     * @return the playlist that was loaded or null if the playlist couldn't be loaded
     * 
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {   
    	Playlist playlist = null; 
    		
    	this.loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		try {
    			
    			// Taken before the read, so a slow read does not add to the computed age.
    			final long now = System.currentTimeMillis();
    			
    			loader.load(this, filename);
    			
    			// If the read was cancelled, the result stays null and the status keeps its prior
    			// value (LOADING when called from onHandleIntent). A failure without an exception
    			// is reported as ERROR_LOADING.
    			if (!(loader.isCancelled() || loader.hasFailed())) {
    				
		    		// make sure playlist isn't too old, if applicable
		    		final long age = now - loader.timestamp;
					// A negative age (timestamp in the future) also counts as stale. For example,
					// with maxAgeMillis = 86400000 and a timestamp 25 hours old, the age is
					// 90000000, which exceeds the limit, so the result is STALE and null.
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
	
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before any broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
    			}
    			else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			
    		}
    		catch (FileNotFoundException fnfx) {    			
    			// This catch must stay above the IOException catch, because FileNotFoundException
    			// is a subclass of it.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException iox) {    			
    			iox.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
    
    /**
     * Reads the last stored status from the shared preferences.
     * 
     * @param contextWrapper The context whose preferences are read.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {        			
                // valueOf throws if the stored name matches no constant. Renaming a PlaylistStatus
                // constant therefore breaks reading a status saved under the old name.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
    	return "com.brirotec.touba.Audio73872.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * This method should be executed on a background thread.
	 * 
	 * @param playlist The playlist to save
	 * @param toFile The target file; nothing is saved if it is null or empty
	 */
	private void savePlaylist(Playlist playlist, String toFile) {
		
		// A null playlist or a null or empty target skips straight to ERROR_SAVING and an error
		// broadcast carrying that target.
		if (playlist != null && toFile != null && !"".equals(toFile)) {			
			this.setStatus(PlaylistStatus.SAVING);
    		// Stored in the field so that a cancel request can reach the writer too.
    		this.loader = new Playlist.PlaylistLoader(playlist);

    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, toFile);
				setStatus(PlaylistStatus.SAVED);
				// The broadcast is sent only after the status has been persisted, so receivers
				// that call readStatus see SAVED.
				broadcastPlaylistSaved(toFile);
				return;
			} catch (IOException iox) {    			
    			iox.printStackTrace();
			}
		}
		
		// Reached on invalid arguments or after an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(toFile, null);
	}

	/**
	 * Sets the status of this playlist manager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every status change is persisted, so readStatus reflects it even from another component.
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
     	intent.setAction(ACTION_PLAYLIST_SAVED);
     	intent.addCategory(Intent.CATEGORY_DEFAULT);
     	intent.putExtra(EXTRA_FILENAME, filename);
     	broadcaster.sendBroadcast(intent);
	}

	/**
	 * Associates a value with a key in this application's preferences.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = (prefs == null ? null : prefs.edit());

        if (editor != null) {
        	editor.putString(key, value.name());
        	// commit() writes synchronously, so the status is stored before the broadcasts that
        	// follow it.
        	editor.commit();
        }
	}

	/**
	 * Keeps the activity up to date with this {@code PlaylistManager}'s status.
	 */
	private void broadcastError(String filename, String id) {
		
		Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Lets receivers tell which failure or cancellation caused the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * @return true if the status is "expanding"
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if the status is "loading" OR "expanding"
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if the status is "saving" OR "expanding"
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
    	// initialize the broadcaster
    	super.onCreate();
    	this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// stop a busy loader, but let a save finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	
    	super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     * 
     * @param intent The {@link Intent} being processed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set first, so isLoading is true for the whole read.
            	this.setStatus(PlaylistStatus.LOADING);
                
            	final String filename;
        		final long maxAgeMillis;
        		
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// default to one day
            	maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
                // A missing or empty filename is reported as ERROR_LOADING without attempting a
                // read.
                if (filename != null && !"".equals(filename)) {
                	
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	
                	// Cancellation is checked first, so a cancelled request reports
                	// CANCELLED_LOADING even when a playlist came back. The expander left from an
                	// earlier expand request is also checked here.
                	if (cancelled || (loader != null && loader.isCancelled()) 
                			|| (expander != null && expander.isCancelled())) {
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                		this.broadcastError(filename, null);
                	}
                	else if (playlist != null) {
                		if (playlist != null) {
                			
	                    	final Intent broadcastIntent = new Intent();
	
	                     	broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	                     	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                     	// The shared playlist is set before the broadcast, so receivers can
	                     	// call getCurrentPlaylist as soon as they are notified.
	                     	setCurrentPlaylist(playlist);
	                     	// indicate what file was loaded & its ID
	                     	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                     	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                     	
	                     	broadcaster.sendBroadcast(broadcastIntent);
                		}
                	}
                	else {
                		// isn't cancelled and there's no playlist

                    	final Intent broadcastIntent = new Intent();
                    	
                     	broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                     	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     	// indicate the reason why the playlist wasn't loaded
                     	broadcastIntent.putExtra(EXTRA_STATUS, status.name());                     	
                     	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     	broadcaster.sendBroadcast(broadcastIntent);                     	
                	}
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	// given a playlist expand its tracks
            	this.setStatus(PlaylistStatus.EXPANDING);
                
        		// Expansion works on the shared playlist, so it needs an earlier successful load.
        		// Without one, it reports ERROR_EXPANDING with no id.
        		final Playlist playlist = sharedPlaylist;
        		if (playlist != null) {
	        		final String playlistID = playlist.id;
	        		Playlist expandedPlaylist = null;
	        		
	            	final int filesResID;
	            	final int titlesResID;
	            	final int descriptionsResID;
	            	final int trackTypesResID;
	            	
	            	// resource IDs (of type String []) that the expander will need
	            	filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	// Each ID defaults to 0, which is never a valid resource, so getStringArray
	            	// would throw. Callers must supply all four IDs.
	            	titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	final String targetFile = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test. If the flag is set, savePlaylist then
	            	// reports ERROR_SAVING.
	            	final boolean saveAfterExpanding = !"".equals(targetFile) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	if (cancelled) {
	            		expandedPlaylist = null;
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError(null, playlist.id);
	                	return;
	            	}
	            	else if (playlist != null) {
	            		
	            		final Resources res = getResources();
		            	if (res != null) {
			            	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			            	if (expander != null) {
			            		final String[] files = res.getStringArray(filesResID);
			            		final String[] titles = res.getStringArray(titlesResID);
			            		final String[] descriptions = res.getStringArray(descriptionsResID);
			            		final String[] trackTypes = res.getStringArray(trackTypesResID);
			            		
			            		// reuse the meta-data of the original playlist
			            		expander.description = playlist.description;
			            		expander.author = playlist.author;
			            		expander.category = playlist.category;
			            		expander.artwork = playlist.artwork;
			            		
			            		// run and return an enhanced playlist
			            		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			            	}
		            	}
	            	}
	            	
	            	// Checked after expand returns, so a cancel that arrives during expansion
	            	// discards the result.
	            	if (expander != null && expander.isCancelled()) {
	            		expandedPlaylist = null;
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	this.broadcastError(null, playlistID);
	            	}
	            	else if (expandedPlaylist != null) {
	                	this.setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService receives the expanded playlist, which becomes shared just below.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                	
	            		if (expandedPlaylist != null) {
	                    	final Intent broadcastIntent = new Intent();
	                    	
	                     	broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                     	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                     	setCurrentPlaylist(expandedPlaylist);
	                     	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                     	broadcaster.sendBroadcast(broadcastIntent);
	                	}
	                	
		               	// maybe save the playlist to local storage
		               	if (saveAfterExpanding) {
	                		// This runs after the EXPANDED broadcast, so the status moves on to
	                		// SAVING and then SAVED or ERROR_SAVING. Receivers of EXPANDED may
	                		// already read a later status.
	                		savePlaylist(expandedPlaylist, targetFile);
		               	}
	                	
	            	}
	            	else {
	            		// Reached when resources were unavailable or expansion produced nothing.
	            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	this.broadcastError(null, playlistID);
	            	}
        		}
        		else {
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			this.broadcastError(null, null);
        		}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// save currently shared playlist
            	this.setStatus(PlaylistStatus.SAVING);
                
            	// Saves whatever is shared at this point, which is the last loaded or expanded
            	// playlist.
            	final String targetFile = intent.getStringExtra(EXTRA_FILENAME);
            	final Playlist playlist = getCurrentPlaylist();
            	
            	savePlaylist(playlist, targetFile);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread even while the worker is busy, which is why
			// cancellation is handled here rather than in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				// stop any pending work and finish the service
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // ask the loader itself to terminate
				}
				if (expander != null) {
					expander.cancel(); // ask the expander itself to terminate
				}
				// stopSelf() without a start id stops the service even if requests are still
				// queued. onDestroy then cancels any active work.
				this.stopSelf();
			}
		}
		
		// The cancel intent is still queued by super. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
