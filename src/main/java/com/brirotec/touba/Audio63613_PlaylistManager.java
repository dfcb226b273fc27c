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
 * IntentService, so LOAD, EXPAND and SAVE intents run one at a time on a worker thread. The status
 * is also written to SharedPreferences so the static is* helpers can read it from any component.
 */
public class Audio63613_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read these from the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent, and never cleared here.
	 */
	private volatile boolean cancelled = false;

	// Action prefix of intents broadcast
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.brirotec.touba.Audio63613.PlaylistManager.";

	// Name of the SharedPreferences file holding the status
	private static final String PREFS_NAME = "com.brirotec.touba.Audio63613.PlaylistManager";

	// Actions handled by this IntentService
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX
		+ "action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX
		+ "action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX
		+ "action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX
		+ "action.CANCEL";

	// Notification intents broadcast from PlaylistManager
	public static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX
		+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX
		+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX
		+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX
		+ "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_MANAGER_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX
		+ "broadcast.ERROR";

	// Intent extras used in intents of the "loaded" broadcast,
	// and also to pass parameters to the playlist manager
	public static final String EXTRA_PARAM_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
	
	// Intent extras used when expanding a playlist
	public static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";

	// Max age used when a LOAD intent does not give one (one day)
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * In-memory copy of the stored status. The error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	public Audio63613_PlaylistManager() {
		super("Audio63613_PlaylistManager");
	}

	// Creates an intent that starts the LOAD of a playlist
	static Intent createLoadIntent(Context context,
			String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
			Audio63613_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist. The one-day default
		// applies only when the extra is absent.
		loadIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	// Loads the playlist with the given file name
	// Return the loaded playlist, which will be null in these cases:
	// 1. The playlist file does not exist
	// 2. The playlist file was not loaded successfully or the load was cancelled
	// 3. The playlist loaded, but exceeds the max age
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		// A new loader for each load, so a CANCEL arriving during the read marks this loader as
		// cancelled.
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		// Load the file and parse it into a playlist
		try {
			// Age is measured from before the read. For example, with a max age of 86400000 and a
			// file modified 2 days earlier, the age is 172800000, so the status becomes STALE and
			// null is returned.
			long startTime = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled read sets no status here, so the status stays LOADING. A failed one
			// sets ERROR_LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) { // load
																			// succeeded
				long fileAgeMillis = startTime - playlistFile.timestamp;
				if (maxAgeMillisecs > 0
					&& (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// currentPlaylist is not set here; onHandleIntent sets it before broadcasting.
					AudioService.onPlaylistLoaded(result);
				}
			} else if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Must come before the IOException catch because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws if the stored name no longer matches
	 * a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
			.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// This method can be used publically in order to get
	// the prefix of action names
	public static String getPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Static, so it outlives each service instance. LOAD, EXPAND and setCurrentPlaylist replace
	 * it.
	 */
	static private Playlist currentPlaylist = null;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio63613_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast
	 * instead of a write.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null
			&& !"".equals(playlistFilename)) {

			// SAVING is set before the write so onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			// Write out the playlist file
			try {
				playlistFile.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Both the field and the stored preference are updated, so the broadcasts and the static
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcast a "Playlist saved" notification
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio63613_PlaylistManager.EXTRA_PARAM_FILENAME,
			filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void writeStatus(String preferenceName, PlaylistStatus status) {
		// Get the SharedPreferences file used to store the status
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Save the status
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Write out the value of the preference
				editor.putString(preferenceName, status.name());
				// commit writes synchronously, so readStatus called from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The current status is sent so receivers can tell which failure happened. Null filename or id
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand may save afterwards.
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled. Every broadcast goes through this local,
		// in-process manager.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is left running, so a write is not cut short. An expander that
		// is pending or running is always cancelled.
		if (status != PlaylistStatus.SAVING)
			if (playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isPending()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	//
	// Handles intents of type LOAD, EXPAND, SAVE, CANCEL
	//
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set the display state to "loading"
				setStatus(PlaylistStatus.LOADING);
				// Load a playlist
				final String filename = intent
					.getStringExtra(EXTRA_PARAM_FILENAME);
				// Callers using createLoadIntent pass 0, which skips the age check.
				final long maxAge = intent.getLongExtra(
					EXTRA_PARAM_MAX_AGE_MILLISECS,
					DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// Handle case when the load playlist task was cancelled
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (result != null) {
						// On success, broadcast a "Playlist loaded"
						// notification
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist get
							// the new playlist.
							Audio63613_PlaylistManager.currentPlaylist = result;
							broadcast.putExtra(
								Audio63613_PlaylistManager.EXTRA_PARAM_FILENAME,
								filename);
							broadcast.putExtra(
								Audio63613_PlaylistManager.EXTRA_PLAYLIST_ID,
								result.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// On failure, broadcast a "Playlist not loaded"
						// notification
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is NOT_FOUND, STALE or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else { // Return an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist using the tracks defined
				// in the 4 resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a concurrent setCurrentPlaylist cannot change the source partway
				// through the expand.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					// Each id must name a string-array resource. getStringArray throws
					// Resources.NotFoundException otherwise, including for the default 0.
					int playlistFilesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					int playlistDescsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
						.getStringExtra(EXTRA_PARAM_FILENAME);
					// Only an empty name disables saving. A null name with the flag set reaches
					// savePlaylist and ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
					// Handle case when the expand playlist task was cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
								sourcePlaylist.id,
								sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] newTrackFiles = resources
									.getStringArray(playlistFilesResId);
								String[] newTrackTitles = resources
									.getStringArray(playlistTitlesResId);
								String[] newTrackDescs = resources
									.getStringArray(playlistDescsResId);
								String[] newTrackTypes = resources
									.getStringArray(playlistTrackTypesResId);
								// Copy the playback state so the expanded playlist resumes where
								// the source stood.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.repeatMode = sourcePlaylist.repeatMode;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
								expandedPlaylist = playlistExpander.expand(newTrackFiles,
									newTrackTitles, newTrackDescs,
									newTrackTypes).build();
							}
						}
					}
					// Handle case when the expand playlist task was cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, and is called before currentPlaylist
						// switches to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// On success, broadcast a "Playlist expanded"
						// notification
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers get the expanded playlist.
							Audio63613_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(
								Audio63613_PlaylistManager.EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Runs after the expanded broadcast. Its SAVED or ERROR_SAVING status
						// replaces EXPANDED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						// Handle potential errors that made this fail
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// Handle potential errors that made this fail
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
					.getStringExtra(EXTRA_PARAM_FILENAME);
				// A null currentPlaylist results in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL can reach a job already running on
	 * the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// onDestroy then cancels whatever loader or expander is still active.
				stopSelf();
			}
		}
		// The intent is still queued. A CANCEL reaching onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
