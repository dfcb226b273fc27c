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
 * PlaylistManager manages what it's name suggests. It is used to load, expand
 * (fill in metadata), and save playlists. Long-running requests received as an
 * intent's extra values are handled in this service and its own worker thread.
 * It communicates to clients with local broadcasts and its own status.
 */
public class Audio67530_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.brirotec.touba.Audio67530.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.brirotec.touba.Audio67530.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/** The action for an intent that is a request to load a playlist. */
	private static final String ACTION_LOAD = "com.brirotec.touba.Audio67530.PlaylistManager.action.LOAD";
	/** The action for an intent that is a request to expand a playlist. */
	private static final String ACTION_EXPAND = "com.brirotec.touba.Audio67530.PlaylistManager.action.EXPAND";
	/** The action for an intent that is a request to save a playlist. */
	private static final String ACTION_SAVE = "com.brirotec.touba.Audio67530.PlaylistManager.action.SAVE";
	/** The action for an intent that is a request to cancel loading, expanding, or saving a playlist. */
	private static final String ACTION_CANCEL = "com.brirotec.touba.Audio67530.PlaylistManager.action.CANCEL";
	
	/** Broadcast when a playlist has been loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast when a playlist has not been loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast when a playlist has been expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast when a playlist has been saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast when an error has occurred. Receivers can consult the
	 * manager's status and perhaps gain additional information via the other
	 * extras in the broadcast.
	 */
	private static final String BROADCAST_ERROR = "com.brirotec.touba.Audio67530.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
	/** Maximum age of a playlist in milliseconds before it is considered to be stale. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared by every instance of this service. It is written on the worker thread and read
	 * through getCurrentPlaylist, so a new instance starts from the last playlist set.
	 */
	private static Playlist currentPlaylist=null;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the playlist manager's current playlist.
	 * 
	 * @param currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio67530_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Creates an intent to post a request to load a playlist from a file with
	 * the given filename value.
	 * 
	 * @param context
	 *            What to create the intent in relation to.
	 * @param filename
	 *            The name of the file from which a playlist should be loaded.
	 * @return The intent to use to ask the client to load a playlist.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio67530_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to one day (86,400,000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Creates a playlist service.
	 */
	public Audio67530_PlaylistManager() {
		super("Audio67530_PlaylistManager");
	}

	/**
	 * Reads the status that setStatus persisted, so other components can query it without binding.
	 * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/* Cancel any loading and expanding that may be happening.
		 * Don't interfere with saving. */
		if (status == PlaylistStatus.SAVING)
			;
		else {
			// While SAVING, the loader is writing the file, so it is left alone to finish the
			// write. The expander is still cancelled below.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String filename, action;
		long maxAgeMillis;
		
		if(intent == null)
		   return;
		action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
		
			filename = intent
					.getStringExtra(EXTRA_FILENAME);
			maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				/* Actually load the playlist and caclulate whether it's stale
				 * or not. */
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				/* Don't set the current playlist or broadcast about it if
				 * cancelled. */
				if(cancelled || 
						((loader != null && loader.isCancelled()) ||
						 (expander != null && expander.isCancelled()))){
					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived is dropped.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {

					/* The current playlist was just loaded. */
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before broadcasting, so receivers calling
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// FRESH when read returned null.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			// The id is taken before expanding, so error broadcasts still name the playlist when
			// result stays null.
			final String playlistId = playlist != null ? playlist.id : null;
			Playlist result = null;

			if (playlist != null) {
				// Each array id should be supplied. An id of 0 reaches getStringArray, which
				// throws Resources.NotFoundException for an id that doesn't resolve.
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int trackDescriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename is excluded here. A null filename with the flag set
				// reaches savePlaylist and ends as ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
										false);
				
				/* Don't change or broadcast about the current playlist
				 * if we're cancelling. */
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = this.getResources();
					
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						
						if (expander != null) {
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] descriptions = resources
									.getStringArray(trackDescriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// Reads the volatile field once, so the calls below all use the same
							// expander.
							final Playlist.PlaylistExpander localExpander = expander;
													
							localExpander.source = playlist.source;
							localExpander.description = playlist.description;
							localExpander.author = playlist.author;
							localExpander.category = playlist.category;
							result = localExpander.expand
									(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled expander wins over a non-null result, matching the load branch.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (result != null) {

					setStatus(PlaylistStatus.EXPANDED);

					/* The playlist has been expanded. */
					AudioService.onPlaylistExpanded(result);

					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(result);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, result.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(result, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = getCurrentPlaylist();
			filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// Saves the current playlist. A null playlist or a null or empty filename ends as
			// ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			/* Cancelling is handled in onStartCommand. */
		}
	}

	@Override
	public int onStartCommand(Intent intent, final int flags,
			final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a loader
		// or expander that onHandleIntent is running on the worker thread. cancelled is never
		// cleared, so later requests handled by this instance report cancellation.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		Playlist result = null;
		
		// Kept in a field so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Age is measured from before the open, so time spent opening doesn't count.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return result;
			
				/* How old is the playlist? */
				final long playlistTimestamp = loader.timestamp;
				/* Use the playlist unless it's too stale. */
				final long playlistAge = now - playlistTimestamp;
				
				// A max age of 0 or less accepts any age. Otherwise a timestamp in the future
				// (negative age) is stale. Example: with max 86,400,000 and a file 90,000,000 ms
				// old, status becomes STALE and null is returned.
				if (maxAgeMillis <= 0l || 
						(playlistAge >= 0l && playlistAge <= maxAgeMillis)) {
					result = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field. onDestroy sees status SAVING and leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which phase failed and why, such as CANCELLED_LOADING or
		// ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes before returning, so the value readStatus sees is already stored.
				editor.commit();
			}
		}
	}

	public static String getPrefix() {
		return PACKAGE_PREFIX;
	}
	
	/**
	 * Status is kept in the field for broadcasts and persisted for readStatus in other components.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}
}
