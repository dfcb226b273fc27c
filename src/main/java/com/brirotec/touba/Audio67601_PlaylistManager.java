/*
 * Runs playlist work on the IntentService worker thread: ACTION_LOAD reads a saved playlist and
 * checks its age, ACTION_EXPAND builds a fuller playlist from the current one plus four
 * string-array resources, and ACTION_SAVE writes the current playlist to a file. Each step records
 * a PlaylistStatus through setStatus, which keeps it in a field and also commits it to a private
 * shared preference, so the static readStatus, isLoading, isSaving and isExpanding helpers can
 * query it from other components. Results go out as local broadcasts whose extras carry the
 * filename, the playlist id or the status name. The static currentPlaylist is replaced by a
 * successful load or expansion and is read by expand and save, so a load or setCurrentPlaylist
 * must come before them. ACTION_CANCEL is acted on in onStartCommand on the main thread, where it
 * flags the loader or expander that the worker thread may be running.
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
 * This IntentService loads, expands and saves playlists and broadcasts the
 * results of these operations.
 */
public class Audio67601_PlaylistManager extends IntentService {
	
	// Invoke this service with these actions
    public static final String ACTION_LOAD = "com.brirotec.touba.Audio67601.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.brirotec.touba.Audio67601.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.brirotec.touba.Audio67601.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.brirotec.touba.Audio67601.PlaylistManager.action.CANCEL";
    
    // This service broadcasts these actions

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS so receivers can tell a stale playlist from a missing or unreadable
     * one.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS plus whichever of EXTRA_FILENAME and EXTRA_PLAYLIST_ID is known, so the
     * status name (for example CANCELLED_LOADING or ERROR_SAVING) tells receivers which operation
     * ended and how.
     */
    public static final String BROADCAST_ERROR = "com.brirotec.touba.Audio67601.PlaylistManager.broadcast.ERROR";
    
    // Important parameters for service actions
    
    public static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; 0 or less accepts the saved copy whatever its age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
    
    /**
     * Each of these four is a string-array resource id; the four arrays go to
     * PlaylistExpander.expand together.
     */
    public static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    /**
     * Used as the name of the shared preference file that holds the status under the key "STATUS";
     * readStatus and saveStatus must use the same name.
     */
    private static final String EXTRA_READ_STATUS = "com.brirotec.touba.Audio67601.PlaylistManager";
    
    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public Audio67601_PlaylistManager() {
        super("Audio67601_PlaylistManager");
    }

	/**
	 * Convenience method for creating an intent for ACTION_LOAD. This doesn't 
	 * start any service.
	 * @param context   Context in which this is called
	 * @param filename  Name of the Playlist file
	 */
    static Intent createLoadIntent(Context context, String filename) {

        // Max age 0 makes the load accept the saved playlist however old it is; the caller still
        // has to pass the intent to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, 
        		Audio67601_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        
    }

	/**
	 * Loads the playlist from the given file.
	 * @param filename	Name of the Playlist file
	 * @param maxAgeMillis  If the age of the saved playlist is less than or
	 * 						equal to this value, return the saved version. Set
	 * 						maxAgeMillis to 0 to always get the saved version.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark this
		// loader CANCELLED from the main thread while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
	
		if (playlistLoader != null) {

			try {
				
				// Taken before load, so the age is measured against the moment loading began.
				long currentMillis = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				
				// A cancelled load that throws nothing returns null and leaves the status as the
				// caller set it; a failed one sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					
					// Example: saved at 1,000 ms and loaded at 5,000 ms gives age 4,000; with
					// maxAgeMillis 10,000 the playlist is FRESH, with 3,000 it is STALE and null
					// is returned.
					long age = currentMillis - playlistLoader.timestamp;
									
					// A negative age, from a timestamp later than now, counts as stale unless
					// maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs on the worker thread before onHandleIntent sends any broadcast for
						// this load.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						
						// Returning null here makes onHandleIntent send
						// BROADCAST_PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
						
					}
					
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			
			} catch (FileNotFoundException e) {

				// A missing file gets its own status and no stack trace, unlike other IO errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			    
			} catch (IOException e) {
				
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			    
			}
			
		}

		return playlist;
		
	}
	
	/**
	 * Reads the saved status out of a shared preference file, so that the
	 * status can be checked from outside this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// UNKNOWN is returned while nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences(EXTRA_READ_STATUS, 0);

		if (sp != null && sp.contains("STATUS")) {

			// valueOf throws IllegalArgumentException for a string that names no PlaylistStatus,
			// so only setStatus should write this key.
			status = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		}

		return status;
		
	}

	public static String getPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ strings but not of the EXTRA_ keys.
		return "com.brirotec.touba.Audio67601.PlaylistManager.";
	}

	/**
	 * 
	 * @param newCurrentPlaylist
	 * 			The currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		
		// Sets the playlist that later ACTION_EXPAND and ACTION_SAVE intents read.
		currentPlaylist = newCurrentPlaylist;

	}

	
	/**
	 * Saves the playlist to the given file.
	 * @param playlist  Playlist to save
	 * @param filename  Name of the Playlist file the Playlist will be saved in
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {

			// Needed on the expand path, which reaches here without ACTION_SAVE having set SAVING;
			// onDestroy reads SAVING and then leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {

				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				// Returning skips the error path below; an IOException instead falls through to
				// it.
				return;

			} catch (IOException e) {
			    e.printStackTrace();
			}
			
		}
		
		// No playlist id is passed, so receivers see only the filename, which may itself be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}
	
	/**
	 * Store status both locally and in a shared preference
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// Broadcasts read the field; other components read the preference through readStatus.
		status = newStatus;
		saveStatus("STATUS", status);

	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by ACTION_CANCEL and not reset anywhere here; onHandleIntent checks it after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance and is reachable through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * @return True iff the saved status of the service is EXPANDING
	 * @param contextWrapper
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);

	}
	
	/**
	 * @return True iff the service is either loading or expanding
	 * 	a playlist
	 * @param contextWrapper
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {

		// Because the status is persisted, a LOADING left behind by a process that died mid-load
		// still reads as loading here.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);

	}

	/**
	 * @return True iff the service is either saving or expanding a
	 * 	playlist
	 * @param contextWrapper
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);

	}

	@Override
	public void onCreate() {
		
		super.onCreate();

		// onCreate runs before any intent is handled, so every broadcast method can rely on this
		// being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		
		// A loader under status SAVING is left untouched, so an in-progress save is not flagged
		// CANCELLED; only pending or running loads are.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = 
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && 
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread, so the cancel takes effect at once instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// stopSelf asks for the service to end, and onDestroy then cancels whatever is still
			// pending or running.
			this.stopSelf();
			
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	// Broadcasting methods

	private void broadcastError(String filename, String playlistId) {

		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it before calling this method.
		playlistIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistIntent);	
		
	}

	private void saveStatus(String key, PlaylistStatus status) {

		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sp = getSharedPreferences(EXTRA_READ_STATUS, 0);
		if (sp != null) {

			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {

				spe.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				spe.commit();

			}

		}

	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
	
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent; createLoadIntent always puts
				// 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265C00);
				
				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					
		            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation outranks the load result: a playlist that did load is still
					// reported as CANCELLED_LOADING, though AudioService may already have been
					// told of it.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else {
						
						if (playlist != null) {
				        	broadcastPlaylistLoaded(playlist, filename);
				        } else {
				            broadcastPlaylistNotLoaded(filename);
				        }
						
					}
						
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so a setCurrentPlaylist call from another thread during the
				// expansion cannot change the source.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {

					String playlistId = sourcePlaylist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: filename "a.json" with the flag true saves; "" never saves; an
					// absent filename with the flag true attempts a save that ends in
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived before the expansion started stops here, before any
					// resources are read.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
						
					} else if (sourcePlaylist != null) {

						Resources resources = getResources();
						
						if (resources != null) {
						
							// Stored in the field before expand runs, so onStartCommand can call
							// cancel on it meanwhile.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							
							if (playlistExpander != null) {
							
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The source's description, artwork, author and language are
								// copied onto the expander before expand and build.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.artwork = sourcePlaylist.artwork;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.language = sourcePlaylist.language;
								
	                        	Playlist.PlaylistExpander playlistBuilder = playlistExpander.expand(files, titles, descriptions, trackTypes);
	                        	expandedPlaylist = playlistBuilder.build();
	                        	
							}
							
						}
						
					}
					
					// Checked before the result, so an expander cancelled partway reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; broadcastPlaylistExpanded then makes the
						// result the new currentPlaylist, so a later save or expand uses it.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
				    		broadcastPlaylistExpanded(expandedPlaylist);
					    }
						
						// The save runs after the EXPANDED broadcast, so receivers get that first
						// and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						
					}
						
				} else {
					
					// With no current playlist there is nothing to expand, and the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// savePlaylist sets SAVING again itself; a null currentPlaylist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				
				// ACTION_CANCEL is handled in onStartCommand
				
			}

		}

	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The loaded playlist becomes currentPlaylist, the source for later ACTION_EXPAND and
		// ACTION_SAVE intents.
		currentPlaylist = playlist;
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(playlistIntent);	

	}
	

	private void broadcastPlaylistNotLoaded(String filename) {

		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is STALE, NOT_FOUND or ERROR_LOADING (also after a failure that threw
		// nothing).
		playlistIntent.putExtra(EXTRA_STATUS, status.name());
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistIntent);	

	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcastMessage = new Intent();
		broadcastMessage.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMessage.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastMessage);

	}

	private void broadcastPlaylistExpanded(Playlist playlist) {

		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the expanded playlist replaces currentPlaylist.
		currentPlaylist = playlist;
		playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(playlistIntent);	

	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}
