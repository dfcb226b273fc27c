/*
 * Loads a playlist file, checks its age and keeps the result in a static current playlist. EXPAND
 * fills that playlist out from four string-array resources, and SAVE writes it back to a file.
 * Each action moves PlaylistStatus through a working state to a result state via setStatus, and
 * isLoading, isSaving and isExpanding read the persisted value. CANCEL is handled in
 * onStartCommand, which runs on the main thread before the intent is queued, so it can flag the
 * running loader or expander while onHandleIntent is still busy. EXPAND and SAVE act on whatever
 * getCurrentPlaylist returns, so a LOAD or a setCurrentPlaylist call has to come first.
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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Status is also
 * written to shared preferences so static readStatus callers can read it without a service
 * instance, and results go out as local broadcasts.
 */
public class Audio65986_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for the action and broadcast names, which getPrefix exposes; the EXTRA_ keys
	 * use a different prefix, so callers must use the constants rather than build the names.
	 */
	public static final String PREFIX = "com.brirotec.touba.Audio65986.PlaylistManager.";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Applies only when a LOAD intent carries no max-age extra; createLoadIntent always puts 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000; // <- This equals the number of milliseconds in 24 hours
	
	/**
	 * Read by broadcastError and the NOT_LOADED broadcast, and by onDestroy on the main thread
	 * while the worker thread writes it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared here, so once a CANCEL arrives every later LOAD
	 * or EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load and each save; onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a service instance and is shared with setCurrentPlaylist callers; a
	 * successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, and every broadcast helper dereferences it.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio65986_PlaylistManager() {
		super("Audio65986_PlaylistManager");
	}

	/**
	 * With max age 0, loadPlaylist skips the stale check, so a saved playlist is accepted whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Audio65986_PlaylistManager.ACTION_LOAD, null, ctx, Audio65986_PlaylistManager.class);
		intent.putExtra(Audio65986_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio65986_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and, for a
	 * positive maxAgeMilliSecs, its timestamp lies within that age; every other outcome returns
	 * null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliSecs) {
		
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled open returns null without changing status, a failed one with
				// ERROR_LOADING. onHandleIntent then reports either cancellation or NOT_LOADED.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With the default 86,400,000 ms, a timestamp 25 hours old gives age
					// 90,000,000 and STALE; a timestamp in the future gives a negative age and is
					// also STALE.
					if (maxAgeMilliSecs > 0 && 
							(age < 0 || age > maxAgeMilliSecs)) {
						// This playlist is too old
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					}
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);	
					// The audio service hears of the playlist before onHandleIntent stores it as
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(loadedPlaylist);
					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This handler sits before the IOException one because FileNotFoundException is a
				// subclass of it; that ordering is what lets a missing file be reported as
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN until saveStatus has written a value; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx
				.getSharedPreferences("com.brirotec.touba.Audio65986.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast carrying no playlist id; otherwise status goes SAVING, then SAVED with a SAVED
	 * broadcast, or ERROR_SAVING.
	 */
	@SuppressWarnings("resource")
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist == null
				|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Saving reuses the loader field, so a CANCEL during a save flags this loader, while
		// onDestroy leaves it alone as long as status is SAVING.
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		
		if (loader != null) {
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

	/**
	 * Memory and preferences are updated together; commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent oIntentBroadcast = new Intent();
		oIntentBroadcast.setAction(Audio65986_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		oIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		oIntentBroadcast.putExtra(Audio65986_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(oIntentBroadcast);
	}

	private void saveStatus(String statusName,
			PlaylistStatus status) {
		SharedPreferences prefs = this
				.getSharedPreferences("com.brirotec.touba.Audio65986.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename,
			String playlistId) {
		Intent oIntentBroadcast = new Intent();
		oIntentBroadcast.setAction(Audio65986_PlaylistManager.BROADCAST_ERROR);
		oIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		oIntentBroadcast.putExtra(Audio65986_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			oIntentBroadcast.putExtra(Audio65986_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			oIntentBroadcast.putExtra(Audio65986_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(oIntentBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(
			ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not cancelled when the service is destroyed; the expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so isLoading is briefly true even for
			// a request that fails at once.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives the 24-hour default; an intent from createLoadIntent gives 0,
			// meaning no age check.
			long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// An expander cancelled by an earlier EXPAND in this instance also makes this load
			// count as cancelled.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					if (playlist != null) {
						Intent oIntentBroadcast = new Intent();
						oIntentBroadcast
								.setAction(Audio65986_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						oIntentBroadcast
								.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a fresh load here, on a successful
						// expand, or through setCurrentPlaylist.
						currentPlaylist = playlist;
						oIntentBroadcast.putExtra(EXTRA_FILENAME,
								filename);
						oIntentBroadcast.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(oIntentBroadcast);
					}

				} else {
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					Intent oIntentBroadcast = new Intent();
					oIntentBroadcast
							.setAction(Audio65986_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					oIntentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					oIntentBroadcast.putExtra(
							Audio65986_PlaylistManager.EXTRA_STATUS,
							status.name());
					oIntentBroadcast.putExtra(EXTRA_FILENAME,
							filename);
					broadcaster.sendBroadcast(oIntentBroadcast);
				}
			} else {
				// The cancel path replaces whatever status loadPlaylist left.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
		
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = playlist.id;
			
			// All four ids must be supplied: a missing one defaults to 0, and getStringArray
			// throws Resources.NotFoundException for an id that does not exist.
			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);

			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);

			int descrResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);

			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// An empty filename turns saving off; a null filename passes this check, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename) && intent
					.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;
			
			// A CANCEL that arrived before this point stops the expand before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					
					if (expander != null) {
						
						String[] files = res
								.getStringArray(filesResId);

						String[] titles = res
								.getStringArray(titlesResId);
						
						String[] descriptions = res
								.getStringArray(descrResId);
						
						String[] trackTypes = res
								.getStringArray(trackTypesResId);
						
						// The volatile field is read once into a local, so the setup and expand
						// calls below all act on the same expander.
						Playlist.PlaylistExpander expander = this.expander;
						// The constructor takes only id and title, so the remaining metadata is
						// copied across by hand.
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;
						expander.category = playlist.category;
						
						expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						
					}
				}
			}
			
			// Checked after expand returns, so a cancel during expansion discards the built
			// playlist instead of publishing it.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent oIntentBroadcast = new Intent();
					oIntentBroadcast
							.setAction(Audio65986_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					oIntentBroadcast
							.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					oIntentBroadcast.putExtra(
							EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcaster.sendBroadcast(oIntentBroadcast);
				}

				// Runs on the same worker thread right after the broadcast, so status goes
				// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current; if no playlist was loaded or set, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start before IntentService queues the intent, which is
		// the only point where a running job can be flagged; stopSelf then brings on onDestroy,
		// which cancels again.
		if (intent != null) {
			if (Audio65986_PlaylistManager.ACTION_CANCEL.equals(intent
					.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf(); // Destroy this service regardless
			}
		}
		// The CANCEL intent is still handed to IntentService and queued, and onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
