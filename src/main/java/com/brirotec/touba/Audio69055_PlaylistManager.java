/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and announces every outcome as a local broadcast. Each step records a PlaylistStatus both in
 * memory and in shared preferences, so other components can poll progress through the static
 * isLoading, isExpanding and isSaving checks. The active playlist lives in the static
 * currentPlaylist field: a successful LOAD or EXPAND replaces it, EXPAND and SAVE read it, and
 * EXPAND fails unless something has set it first. A CANCEL intent is handled at once on the main
 * thread in onStartCommand. It raises a flag and cancels the loader or expander that the worker
 * thread may still be using.
 */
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
 * Service that handles playlist tasks (loading, saving, expanding).
 * Broadcasts results to anybody who's listening.
 */
public class Audio69055_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent on the main thread and read on the worker thread; nothing here
	 * clears it for the rest of this service instance.
	 */
	private volatile boolean cancelRequested;

	/**
	 * In-memory copy of the persisted status; onDestroy reads it, and broadcastError copies it
	 * into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Replaced by each load, save or expand, and volatile so the main-thread cancel paths see the
	 * instance the worker thread created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so the playlist outlives a single service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;


// LOCAL STATE

	/**
	 * Reads the status of the previously issued action from shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no preferences exist or the key was never written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.brirotec.touba.Audio69055.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Updates memory before persisting, so a broadcastError that follows reports the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", status);
	}
	
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.Audio69055.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus call right
				// after this already sees the value.
				editor.commit();
			}
		}
	}

	
// PLAYLIST STATUS

	/**
	 * Checks whether an expansion of the current Playlist is pending.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand can end with a save when
		// SAVE_AFTER_EXPANDING is set.
		return  PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	
// STATIC UTILS

	public static String getPrefix() {
		return "com.brirotec.touba.Audio69055.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

// INTENTS

	/**
	 * Creates an intent that calls the playlist manager service to load the specified file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.brirotec.touba.Audio69055.PlaylistManager.action.LOAD", null, context, Audio69055_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

// LIFECYCLE
	
	public Audio69055_PlaylistManager() {
		super("Audio69055_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast path can rely
		// on this field.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancels any running async load, unless a save is in progress
		if (PlaylistStatus.SAVING != status) {
			// The loader field also holds the save-time loader (see savePlaylist), so skipping it
			// while SAVING lets a write finish.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Cancels any running async expand
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL reaches work
		// already running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.brirotec.touba.Audio69055.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and later hits the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		String action;

		if (intent != null) {
			action = intent.getAction();
		} else {
			return;
		}

		// HANDLE ACTIONS

		if ("com.brirotec.touba.Audio69055.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
			// If the extra is absent, the default is 86400000 ms (24 hours). createLoadIntent
			// always passes 0, which turns the check off.
			long maxAge = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// A null or empty filename is reported as ERROR_LOADING without touching storage.
			if (filename != null && !"".equals(filename)) {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// Broadcasts the playlist if successfully loaded, or the proper error 
				// message if loading failed.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.brirotec.touba.Audio69055.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers that call
					// getCurrentPlaylist see the new list.
					currentPlaylist = loadedPlaylist;
					broadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction("com.brirotec.touba.Audio69055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if ("com.brirotec.touba.Audio69055.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Obtains playlist data
			Playlist sourceList = getCurrentPlaylist();
			String currentId = null;
			if (sourceList != null) {
				currentId = sourceList.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for 0,
			// so callers must supply all four.
			int filesArrayRes = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayRes = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descrsArrayRes = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesArrayRes = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			boolean doSave = false;
			String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
				// With a null filename, !"".equals(null) is true, so a save can still be
				// requested; savePlaylist then reports ERROR_SAVING.
				doSave = !"".equals(filename)
								 && intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist expandedPlaylist = null;

			// Checked before building anything, so a cancel that arrives early skips the resource
			// reads.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceList.id);
				return;
			} else if (sourceList != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Rebuilds the playlist from its initial URL
					expander = new Playlist.PlaylistExpander(sourceList.id, sourceList.url);
					if (expander != null) {
						// Reads the arrays associated with this playlist.
						String[] fileArray = resources.getStringArray(filesArrayRes);
						String[] titleArray = resources.getStringArray(titlesArrayRes);
						String[] descrArray = resources.getStringArray(descrsArrayRes);
						String[] typeArray = resources.getStringArray(typesArrayRes);

						// Copies title, author, description and genre fields from the source list.
						expander.title = sourceList.title;
						expander.author = sourceList.author;
						expander.description = sourceList.description;
						expander.category = sourceList.category;
						
						expandedPlaylist = expander.expand(fileArray, titleArray, descrArray, typeArray).build();
					}
				}
			}
			// A cancel during expand wins over a built playlist, just as the LOAD branch does.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentId);
				return;
			}
			// If successful, notifies the AudioService and broadcasts the expanded playlist.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Receives the expanded playlist, not the source one.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.brirotec.touba.Audio69055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded list replaces the source, so a later SAVE writes the expanded
					// version.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcast);
				}

				// The save moves the status on to SAVING and then SAVED or ERROR_SAVING, and sends
				// a second broadcast.
				if (doSave) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentId);
			}

		} else if ("com.brirotec.touba.Audio69055.PlaylistManager.action.SAVE".equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist list = getCurrentPlaylist();
			String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
			savePlaylist(list, filename);
		} else if ("com.brirotec.touba.Audio69055.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * Saves the given playlist to the specified file.
	 */
	private void savePlaylist(final Playlist list, final String filename) {
		boolean success = false;
		// Any missing input ends as ERROR_SAVING with an error broadcast, and no loader is
		// created.
		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The save goes through the shared loader field, which is why onDestroy leaves the loader
		// alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(list);
		if (loader != null) {
			try {
				loader.save(this, filename);
				// Reached only if save returns normally. An IOException falls through to
				// ERROR_SAVING, while other exceptions propagate.
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.brirotec.touba.Audio69055.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastError(final String filename, final String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.brirotec.touba.Audio69055.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status set just before the call; every caller sets a status first.
		errorIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			errorIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Returns null for a cancelled, failed, stale or missing file, with the reason left in status,
	 * except for a cancel, which keeps LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				long stamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancelled load returns with the status still LOADING; a failed one reports
					// ERROR_LOADING.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: maxAge 86400000 and a file stamped 25 hours earlier give age 90000000,
				// which is greater than maxAge, so the result is STALE. A future timestamp gives a
				// negative age, which is also STALE.
				long age = stamp - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent checks for a late cancel.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This must be caught before IOException, since FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

}
