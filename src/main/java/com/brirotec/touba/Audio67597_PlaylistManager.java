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
 * A background service which loads, expands, and saves playlists.  Results are saved in {@link AudioService}.
 */
public class Audio67597_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.brirotec.touba.Audio67597.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirotec.touba.Audio67597.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirotec.touba.Audio67597.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brirotec.touba.Audio67597.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Shared preferences key under which the status is stored. */
	private static final String KEY_STATUS = "STATUS";
	/** Suffix for broadcasts that indicate that loading was successful.  E.g. "com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_LOADED". */
	private static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	/** Suffix for broadcasts that indicate that loading was not successful.  E.g. "com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED". */
	private static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	/** Suffix for broadcasts about errors.  E.g. "com.brirotec.touba.Audio67597.PlaylistManager.broadcast.ERROR". */
	private static final String ERROR = "broadcast.ERROR";
	/** Suffix for broadcasts that indicate playlist was successfully saved.  E.g. "com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_SAVED". */
	private static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	/** Suffix for broadcasts that indicate that expansion was successful.  E.g. "com.brirotec.touba.Audio67597.PlaylistManager.broadcast.PLAYLIST_EXPANDED". */
	private static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Assigned in onCreate, so every broadcast helper assumes onCreate has already run.
	 */
	private LocalBroadcastManager broadcastManager;
	/** The last playlist loaded by this service. */
	private static Playlist currentPlaylist;
	/** Status for this service's activity.  If an instance of this service is attempting to load a playlist, for example, the status is LOADING. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The loader for the currentPlaylist. */
	private volatile Playlist.PlaylistLoader loader;
	/** The expander for the currentPlaylist. */
	private volatile Playlist.PlaylistExpander expander;
	/** Cancel any ongoing loading or expanding. */
	private volatile boolean cancelled;
	/**
	 * The name given to super is the name of the single worker thread, which runs intents one at a
	 * time.
	 */
	public Audio67597_PlaylistManager() {
		super("Audio67597_PlaylistManager");
	}
	/**
	 * Creates an Intent to handle the ACTION_LOAD action.  Adds two bundle extras: filename to load the playlist from and maximum cache staleness.
	 * @param context the context calling
	 * @param filename the filename to read the playlist from
	 * @return an intent that can be passed to {@link Context#startService(Intent)}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio67597_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check. Without this extra, onHandleIntent falls back to a
		// 24 hour limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	/**
	 * Reads a playlist from a file.
	 * @param filename the file to read the playlist from
	 * @param maxAge the maximum age of the file in milliseconds; 0 or less means no limit
	 * @return null if the load is not successful for some reason.  The "reason" is put in {@link #status}
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long then = System.currentTimeMillis();
				// read filename
				loader.load(this, filename);
				// On cancel, status is not changed here and keeps whatever the caller set,
				// normally LOADING. A failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// The time is taken before the read, so a slow read does not add to the age.
				// Example: with maxAge 86,400,000 (24 hours) and a file timestamp 25 hours old,
				// age is 90,000,000 and the playlist is STALE. A future timestamp gives a negative
				// age, which also counts as stale.
				long age = then - loader.timestamp;
				// if maxAge > 0 return null if the cached file's age exceeds maxAge
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before the caller checks for
				// cancellation.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Get the status of this service's activity, as stored in the shared preferences.
	 * @param context the current context of the caller
	 * @return the status.  Default is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name must match putStatus. valueOf throws IllegalArgumentException for
		// any stored string that is not a PlaylistStatus name.
		SharedPreferences prefs = context.getSharedPreferences("com.brirotec.touba.Audio67597.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	/**
	 * Every broadcast action is this prefix plus a suffix constant, so receivers must filter on
	 * the full string.
	 */
	public static String getPrefix() {
		return "com.brirotec.touba.Audio67597.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader. Cancel requests and onDestroy then act on this writer.
		loader = new Playlist.PlaylistLoader(playlist);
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
	 * The field serves this instance, and the persisted copy serves readStatus callers outside the
	 * service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(KEY_STATUS, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.Audio67597.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the status is readable from preferences as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		result = (readStatus(context) == PlaylistStatus.EXPANDING);
		return result;
	}
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here.
		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return result;
	}
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand can end in a save.
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return result;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // saving is not interrupted
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status, including during SAVING.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	/**
	 * Loads a playlist and/or expands or saves it.  Using an Intent, the caller sets the action to
	 * be performed, then adds extras to be acted upon, such as the playlist filename.
	 * The action field values are:
	 * <ul><li>ACTION_LOAD - loads the playlist and stores it in AudioService</li>
	 * <li>ACTION_SAVE - saves the loaded playlist to a file</li>
	 * <li>ACTION_EXPAND - expands the loaded playlist</li></ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 hour default applies only when the extra is absent; createLoadIntent
				// always sets it to 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* 24 hours */ 24l * 60l * 60l * 1000l);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel signal discards a successful load for the broadcast. AudioService
					// has already received the playlist by this point.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(getPrefix() + PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								// send the filename as an extra
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else { // load did not succeed
							final Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason for the failure: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so a concurrent setCurrentPlaylist does not
				// change the input partway through.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					Playlist result = null;
					String playlistId = inputPlaylist.id;
					// These resource ids must be supplied. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here. A null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Nothing in this class ever resets cancelled, so after one cancel every later
					// request on this instance is treated as cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = inputPlaylist.description;
								expander.author = inputPlaylist.author;
								expander.category = inputPlaylist.category;
								expander.artwork = inputPlaylist.artwork;
								result = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, because a cancel can arrive from onStartCommand while
					// the tracks are being added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// From here a later ACTION_SAVE writes the expanded playlist.
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancel the last action
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again unless
				// a save is in progress.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
