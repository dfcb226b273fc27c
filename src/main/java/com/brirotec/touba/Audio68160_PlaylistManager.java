/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status both in a field and in private shared preferences, and reports
 * outcomes to the app through LocalBroadcastManager. A load reads a file through PlaylistLoader,
 * checks its age, hands the result to AudioService and makes it the static current playlist. An
 * expand takes that current playlist, adds tracks from four string-array resources through
 * PlaylistExpander, publishes the result and can then save it, and a save writes the current
 * playlist. Cancel requests are caught in onStartCommand, which sets flags that the worker checks
 * after loading and expanding, and static helpers let other components read the stored status.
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
 * Helper service for Audio68160: load, expand and save playlists in background.
 */
public class Audio68160_PlaylistManager extends IntentService {
	/**
	 * Request actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD = "com.brirotec.touba.Audio68160.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.brirotec.touba.Audio68160.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.brirotec.touba.Audio68160.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.brirotec.touba.Audio68160.PlaylistManager.action.CANCEL";

	/**
	 * Result actions, sent only through the local broadcaster, so receivers must register with
	 * LocalBroadcastManager.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.brirotec.touba.Audio68160.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Public because receivers read it from NOT_LOADED and ERROR broadcasts to learn which status
	 * ended the request.
	 */
	public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_PREFS = "com.brirotec.touba.Audio68160.PlaylistManager";
	public static String getPrefix() { return PLAYLIST_PREFS + "."; }
	/**
	 * Key under which updateStatus stores the PlaylistStatus name.
	 */
	public static final String PLAYLIST_PREFS_STATUS = "STATUS";

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The most recent expander and loader are kept so that onStartCommand and onDestroy, on the
	 * main thread, can cancel whichever one the worker is running.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Set by a cancel request and checked by load and expand once their main work is done.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives each service instance and can be reached by the static
	 * getter and setter; expand and save use it as input.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Audio68160_PlaylistManager() {
		super("Audio68160_PlaylistManager");
	}

	/**
	 * Passing 0L as the maximum age makes loadPlaylist accept a file of any age, instead of the
	 * one-day default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio68160_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads playlist from file and updates the status accordingly.
	 *
	 * @param filename name of the playlist file
	 * @param maxAgeMillis the oldest acceptable age of the file (in milliseconds); 0 or less accepts any age.
	 * @return loaded playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before loading, so the age is measured from when the request started, not
				// from when the file finished reading.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// A cancelled loader leaves the status at LOADING and playlist null (a failed one
				// sets ERROR_LOADING); onHandleIntent sorts out cancellation afterwards.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// Example: with maxAgeMillis 86400000 and a file timestamp 90,000,000 ms
					// before now, the age exceeds the limit, so the status is STALE and null is
					// returned. A timestamp in the future gives a negative age, which is also
					// treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; otherwise maps back the name that writeStatus
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PLAYLIST_PREFS_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Sets the input for a later EXPAND or SAVE request.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every broadcast helper sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING, playlistFile holds the loader that is writing the file, so it is not
		// flagged; otherwise a pending or running loader is marked CANCELLED. A pending or running
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation, so isLoading reports true for the whole
			// request.
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no age extra, a file older than one day (86,400,000 ms) counts as stale.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				// broadcastError omits the filename extra only when it is null; an empty name is
				// still sent.
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over whatever status loadPlaylist set, even FRESH. A cancelled
			// expander left over from an earlier EXPAND in this service instance also counts.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the broadcast
			// carries which one.
			if (playlist != null) {
				broadcastLoaded(playlist, filename);
			}
			else {
				broadcastNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// A local copy of the static field, so a setCurrentPlaylist call during the expand
			// does not change its input.
			final Playlist inputPlaylist = currentPlaylist;
			if (inputPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			boolean save;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			String filename;
			Playlist expandedPlaylist = null;

			String playlistId = inputPlaylist.id;
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Save only when the flag is set and the filename is not empty; a null filename passes
			// this test, but savePlaylist then reports ERROR_SAVING.
			save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel that arrives before this point skips reading the resources.
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
				return;
			}
			else if (inputPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					playlistBuilder = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
					if (playlistBuilder != null) {
						// All four array ids are resolved whatever the save flag is, and they go
						// to expand in this order: files, titles, descriptions, types.
						String[] newTrackFiles = res.getStringArray(filesResId);
						String[] newTrackTitles = res.getStringArray(titlesResId);
						String[] newTrackDescriptions = res.getStringArray(descriptionsResId);
						String[] newTrackTypes = res.getStringArray(trackTypesResId);

						// Copies the input's metadata so the expanded playlist keeps its
						// description, artwork, author and url; the id and title come through the
						// constructor.
						playlistBuilder.description = inputPlaylist.description;
						playlistBuilder.artwork = inputPlaylist.artwork;
						playlistBuilder.author = inputPlaylist.author;
						playlistBuilder.url = inputPlaylist.url;

						expandedPlaylist = playlistBuilder.expand(newTrackFiles, newTrackTitles, newTrackDescriptions, newTrackTypes).build();
					}
				}
			}

			// An expander cancelled during expand ends as CANCELLED_EXPANDING even if build
			// returned a playlist, and nothing is published.
			if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				// Order: status, then AudioService, then the static field and broadcast, then the
				// optional save. The save moves the status on to SAVED or ERROR_SAVING, so
				// EXPANDED does not last.
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					currentPlaylist = expandedPlaylist;
					broadcastExpanded(expandedPlaylist);
				}
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist, or a missing or empty filename, ends in ERROR_SAVING and an
			// error broadcast.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the worker queue, so a cancel
		// reaches the job already running instead of waiting behind it. stopSelf ends the service,
		// and onDestroy repeats the cancellation for anything still pending or running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * EXPANDING counts as both loading and saving, since an expand can end with a save.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the preferences copy feeds the static
	 * readers used by other components.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PLAYLIST_PREFS_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(Audio68160_PlaylistManager.PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				// commit writes synchronously, so the stored status is already up to date when the
				// following broadcast goes out.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Replaces playlistFile with a loader wrapping the playlist. Only a completed save returns
	 * early with SAVED; every other path falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The loaded playlist also becomes current, so a following EXPAND or SAVE uses it.
			currentPlaylist = playlist;

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this. It is ERROR_LOADING
		// also when the loader failed without an exception.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn from the status name which stage failed, e.g. ERROR_LOADING,
		// CANCELLED_EXPANDING or ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
