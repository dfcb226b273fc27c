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
 * Manages playlist-related asynchronous operations in a separate thread.
 * 
 * Use the intent's action to tell the service what you want it to do:
 * <ul>
 *  <li>{@link #ACTION_LOAD}: (attempt to) load a playlist.</li>
 *  <li>{@link #ACTION_EXPAND}: expand the currently active playlist with the files, titles, descriptions and track types
 *  given as array resources (-> see {@link Playlist.PlaylistExpander})</li>
 *  <li>{@link #ACTION_SAVE}: save the currently active playlist to a file.</li>
 *  <li>{@link #ACTION_CANCEL}: cancel ongoing operation.</li>
 * </ul>
 */
public class Audio67592_PlaylistManager extends IntentService {

	/**
	 * Broadcast action: playlist saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action: playlist expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action: playlist successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action: unable to load playlist.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio67592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action: an error occurred.
	 */
	public static final String BROADCAST_ERROR = "com.brirotec.touba.Audio67592.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Prefix for the actions of this service.
	 */
	public static String getPrefix() {
		// The action and broadcast constants start with this prefix; the EXTRA_ keys use a
		// different prefix and do not.
		return "com.brirotec.touba.Audio67592.PlaylistManager.";
	}
	
	
	/**
	 * Intent action: try to load a given playlist (expected as an extra).
	 * See {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS}.
	 */
	public static final String ACTION_LOAD = "com.brirotec.touba.Audio67592.PlaylistManager.action.LOAD";
	/**
	 * Intent action: expand the currently active playlist.
	 */
	public static final String ACTION_EXPAND = "com.brirotec.touba.Audio67592.PlaylistManager.action.EXPAND";
	/**
	 * Intent action: save the currently active playlist.
	 * {@link #EXTRA_FILENAME} is expected as an intent extra.
	 */
	public static final String ACTION_SAVE = "com.brirotec.touba.Audio67592.PlaylistManager.action.SAVE";
	/**
	 * Action: cancel currently running tasks.
	 */
	public static final String ACTION_CANCEL = "com.brirotec.touba.Audio67592.PlaylistManager.action.CANCEL";
	
	/**
	 * <b>Required</b> filename for {@link #ACTION_LOAD} and {@link #ACTION_SAVE}, <b>optional</b> for
	 * {@link #ACTION_EXPAND}.
	 * {@link String}.
	 */
	public static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
	/**
	 * <b>Optional</b> maximal age of cached playlist for {@link #ACTION_LOAD}.
	 * {@link Long}; in milliseconds (default: one day). Use 0 to disable the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * For {@link #ACTION_EXPAND}: array resource id for the files
	 * {@link Integer}; resource id for an array of strings.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * For {@link #ACTION_EXPAND}: array resource id for the titles of the tracks
	 * {@link Integer}; resource id for an array of strings.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * For {@link #ACTION_EXPAND}: array resource id for the descriptions of the tracks
	 * {@link Integer}; resource id for an array of strings.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * For {@link #ACTION_EXPAND}: array resource id for the track types.
	 * {@link Integer}; resource id for an array of strings.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * <b>Optional</b> for {@link #ACTION_EXPAND}: save the expanded playlist to the given path ({@link #EXTRA_FILENAME}). 
	 * {@link Boolean} (default false).
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Status of this service, sent with {@link #BROADCAST_ERROR} and {@link #BROADCAST_PLAYLIST_NOT_LOADED}.
	 */
	public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
	/**
	 * Id of the concerned playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/**
	 * IntentService runs onHandleIntent on one worker thread, one queued intent at a time, so
	 * load, expand and save never overlap.
	 */
	public Audio67592_PlaylistManager() {
		super("Audio67592_PlaylistManager");
	}

	/** Local broadcasts for the results of this service. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/** The currently active playlist. */
	private static Playlist currentPlaylist;
	
	/** The current loader, also used for saving. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/** The currently running expander. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Whether the service has been cancelled. */
	private volatile boolean cancelled;
	/** The current status of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates an intent to load a playlist without age check.
	 * @param context The context.
	 * @param playlistFilename Filename of the playlist.
	 * @return The intent to load a playlist.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		// Passes a max age of 0, which skips the age check in loadPlaylist; without it the one-day
		// default from onHandleIntent would apply.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio67592_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled or stopped, stale, not found or fails with an
	 * IOException. Each case except cancel sets its own status; a stopped load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliSecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age. For example, now = 100000 and lastModified = 40000 give age
				// 60000, which passes a one-day limit.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				// A failed load stores ERROR_LOADING; a cancelled one returns without setting a
				// status and the caller reports it as cancelled.
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if(playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				final long lastModified = playlistLoader.timestamp;
				final long age = (now - lastModified);
				if(maxAgeMilliSecs > 0) {
					/* Too old, or modified in the future: not usable. */
					if(age < 0 || age > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}
				} else {
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * The status lives in shared preferences so other components can query it without the service
	 * instance. It is UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for
	 * a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.brirotec.touba.Audio67592.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			final String valueName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(valueName);
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		/* Get the LocalBroadcastManager instance. */
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/* A running loader is cancelled unless it is saving. */
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled when it is running or finished.
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms = 24 × 60 × 60 × 1000, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename ends the request with ERROR_LOADING.
				if(playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
					// Cancellation wins over a loaded playlist. Such a playlist is discarded and
					// not stored.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
					if(playlist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory("android.intent.category.DEFAULT");
						// Stored before the broadcast so receivers already see it through
						// getCurrentPlaylist().
						Audio67592_PlaylistManager.currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					} else {
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory("android.intent.category.DEFAULT");
						// Receivers learn why from the status: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a concurrent setCurrentPlaylist does not change the base
				// mid-expansion.
				final Playlist basePlaylist = currentPlaylist;
				if(basePlaylist != null) {
					final String playlistId = basePlaylist.id;
					Playlist result = null;
					// All four resource ids are required. With the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist and ends in ERROR_SAVING.
					final boolean savePlaylist = ("".equals(playlistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if(basePlaylist != null) {
							final Resources resources = getResources();
							if(resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if(playlistExpander != null) {
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									/* Take over the metadata of the base playlist. */
									playlistExpander.description = basePlaylist.description;
									playlistExpander.author = basePlaylist.author;
									playlistExpander.category = basePlaylist.category;
									playlistExpander.artwork = basePlaylist.artwork;
									result = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during expansion wins over any built result.
					if((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if(result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(result);
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist becomes current before the broadcast. The
							// optional save runs afterwards, so EXPANDED is broadcast before SAVED
							// or ERROR.
							Audio67592_PlaylistManager.currentPlaylist = result;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(localIntent);
							if(savePlaylist) {
								savePlaylist(result, playlistFilename);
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
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports a null playlist or an empty filename
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFilename);
			} else if(ACTION_CANCEL.equals(action)) {
				/* Not handled here: see onStartCommand() */
			}
		}
	}

	/**
	 * A cancel is handled here because onStartCommand runs on the main thread right away.
	 * onHandleIntent would only see it after the running work ends. The super call still queues
	 * the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as setStatus
	 * returns.
	 */
	private void writeStatus(final String keyName, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences("com.brirotec.touba.Audio67592.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(keyName, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The field and the stored preference are always updated together. The field feeds the
	 * EXTRA_STATUS of broadcasts.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String playlistFilename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so setStatus must be called before this.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(playlistFilename != null) {
			localIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if(playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING. While the status is
	 * SAVING, onDestroy leaves the new loader running.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		boolean error = false;
		if(playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		} else {
			error = true;
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
}
