/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast. A load reads a saved playlist and rejects it when
 * it is older than the allowed age. An expand builds a fuller playlist from the current one plus
 * four string-array resources and can save it afterwards, and a save writes the current playlist.
 * The static current playlist is shared across service instances and is replaced by successful
 * loads and expansions. Every status change is also written to private shared preferences, so
 * other components can read it through the static helpers even when the service is not running.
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
 * This service loads, expands and saves Playlist objects in the background.
 * @see #getCurrentPlaylist()
 *
 */
public class Audio67604_PlaylistManager extends IntentService {
	
	// ########## CLASS CONSTANTS ################################################
	private static final String PREFIX = "com.brirotec.touba.Audio67604.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.brirotec.touba.PlaylistManager.";
	
	
	// #### CLASS EVENTS #######################
	
	/** Load the playlist identified via {@link #EXTRA_FILENAME Extra}.*/
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	
	/** Expand the playlist. */
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	
	/** Save the current playlist. */
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	/**
	 * Acted on in onStartCommand as soon as it arrives, not in queue order behind a running load
	 * or expand.
	 */
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// #### EXTRAS ##############################
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * A long value; 0 accepts a saved playlist of any age, and when the extra is absent
	 * onHandleIntent uses 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// #### BROADCASTS #################################
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	
	// #### STATUS INFO #############
	private static final String PREF_NAME = "com.brirotec.touba.Audio67604.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";
	
	// ###### Instance fields ######################################################
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives any one service instance; it changes only in setCurrentPlaylist and
	 * the loaded and expanded broadcast methods.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Nothing in this class clears it, so once a cancel arrives every later load or expand on this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status; setStatus mirrors it to preferences, and onDestroy reads it to
	 * decide whether to spare the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private LocalBroadcastManager broadcastManager; // for local broadcasts to other components
	
	
	// ##########################################################################################
	
	
	/**
	 * Starts this service to perform actions with the given parameters. 
	 * @param context context
	 * @param fileName the string name of the playlist to be loaded.
	 * @see #EXTRA_FILENAME
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Only builds the intent; the caller still has to start the service with it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio67604_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		// 0 means a saved playlist of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Read the status of the playlist manager from the shared preferences.
	 * This is the safest way to get the status because this 
	 * preference isn't subject to the lifecycle of the service itself.
	 * @param context context
	 * @return the status of this playlist; PlaylistStatus.UNKNOWN if the preference isn't found.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the preference directly instead of asking the service, so it works while no
		// instance exists; a missing key gives UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(prefs != null) {
			String statusPreference = PlaylistStatus.UNKNOWN.name();
			if(prefs.contains(PREF_NAME_STATUS)) {
				statusPreference = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusPreference);
			}
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return Audio67604_PlaylistManager.PREFIX;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The playlist most recently loaded or expanded by this service, or null if there is none yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	
	public Audio67604_PlaylistManager() {
		super("Audio67604_PlaylistManager");
	}
	
	/**
	 * Handles cancel requests right away, before they are queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy; the intent is then passed to super, so onHandleIntent also
		// receives it and does nothing.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				// Ends the service, which leads to onDestroy and its own cancellation pass.
				stopSelf();
			}

		}
		
		return super.onStartCommand(intent, flags, startId);
	}	
	

	@Override
	public void onDestroy() {
		// Deliberately *not* interrupting/cancelling a save.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if(expander != null) {
			if(expander.isPending()
			|| expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			// ##### LOAD ######
			if(ACTION_LOAD.equals(action)) {
				// Written before the file is read so that isLoading in other components sees the
				// load while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);	
				
				// The default 24 * 3600 * 1000 = 86,400,000 ms applies only when the extra is
				// missing; createLoadIntent always puts 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				
				// A null or empty name skips the loader entirely and reports ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis); 
					
					// Any of the three cancellation signals turns even a successful load into
					// CANCELLED_LOADING, and the current playlist is not replaced, although
					// loadPlaylist has already notified AudioService.
					if(!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
					
						if(playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// The broadcast carries whatever status loadPlaylist left: STALE,
							// NOT_FOUND or ERROR_LOADING, also if the loader failed without an
							// exception.
							broadcastPlaylistNotLoaded(filename);
						}
						
					} else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			
			} 
			
			// ##### EXPAND ######
			else if(ACTION_EXPAND.equals(action)) {
				// Works on the current playlist, so a load or setCurrentPlaylist must come first;
				// without one the error broadcast carries no filename or id.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					
					// Missing resource ids default to 0; the four arrays go to expand in the order
					// files, titles, descriptions, track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					// The flag is checked once before expanding; a cancel during expansion reaches
					// the expander through its own cancel call.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if(resources != null) {

							// The new playlist gets the current playlist's id and title here, and
							// its url, author, category and description are copied below.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.url = currentPlaylist.url;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.description = currentPlaylist.description;
								
								playlist = expander.expand(files, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
		
					// ## Broadcast the active playlist or an error ######				
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(playlist);
							
							broadcastPlaylistExpanded(playlist);
							
							if(saveAfterExpanding) {
								savePlaylist(playlist, filename); 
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
			} 
			// ##### SAVE ######
			else if(ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; when there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}	
			
			else if(ACTION_CANCEL.equals(action)) {
				// cancelled in onStartCommand	
			}
		}
	}

	/**
	 * Performs a saved (deserialization) load of the specified Playlist's data from local storage.
	 * @param filename
	 * @param maxAgeMillis If the saved data is older than this time, it is treated as stale. Pass 0 to accept any age.
	 * @return fully-loaded Playlist object or null if unsuccessful
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading. Example: with a maximum of 86,400,000 ms and a
				// timestamp 90,000,000 ms before now, age exceeds the maximum and the result is
				// STALE with null; a timestamp after now gives a negative age and is also stale; a
				// maximum of 0 skips the test.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader that has not failed leaves the status at LOADING and returns
				// null; onHandleIntent then sees the cancellation.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if(loader.hasFailed()) {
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
	 * Save data in serialized format to Internal Storage. 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Needs a playlist and a non-empty filename; otherwise control falls through to
		// ERROR_SAVING and an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy, seeing status SAVING, leaves this save
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// fall thru to broadcastError
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	// ########## INTERNAL UTILITY METHODS ####################################

	private void setStatus(PlaylistStatus newStatus) {
		// Writes the field and the preference together on each call; commit writes synchronously,
		// so readStatus sees the new value once this returns.
		status = newStatus;
		saveStatusPref(PREF_NAME_STATUS, status);
	}
	
	private void saveStatusPref(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}	
	

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		    
			// Set before sending, so a receiver calling getCurrentPlaylist gets the playlist named
			// in this broadcast.
			currentPlaylist = playlist;
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(Audio67604_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		    
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}	

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
	
	/**
	 * The status extra is always present, but filename and playlist id only when non-null, so
	 * receivers must allow for them missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
	    broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both report true during
		// an expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		// is the playlist expanding or is the service actively saving it to storage?
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
