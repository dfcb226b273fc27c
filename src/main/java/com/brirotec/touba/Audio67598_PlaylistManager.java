/*
 * An IntentService that loads, expands and saves playlists on a worker thread and reports each
 * outcome through in-process local broadcasts. Load, expand and save intents are queued to
 * onHandleIntent, while onStartCommand acts on cancel intents on the main thread by setting the
 * cancelled flag and cancelling whichever loader or expander is active. Each step's status is kept
 * in memory and persisted in SharedPreferences by setStatus, so the static readStatus, isLoading,
 * isExpanding and isSaving helpers can query it without a service instance. A successful load or
 * expand replaces the static currentPlaylist, and expand and save both start from it, so a
 * playlist must be loaded or set first.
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

public class Audio67598_PlaylistManager extends IntentService {

	/**
	 * SharedPreferences file that holds the persisted STATUS entry; getPrefix returns this name
	 * followed by a dot.
	 */
	private static String PREFS_NAME = "com.brirotec.touba.Audio67598.PlaylistManager";

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	
	//
	// Actions specific to this Service
	//
	private final static String ACTION_LOAD = "com.brirotec.touba.Audio67598.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.brirotec.touba.Audio67598.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.brirotec.touba.Audio67598.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.brirotec.touba.Audio67598.PlaylistManager.action.CANCEL";

	
	//
	// Intent extras
	//
	private final static String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum playlist age in milliseconds: 0 or less turns off the freshness check in
	 * loadPlaylist, and onHandleIntent uses 86400000 (one day) when the extra is missing.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of the four string arrays that the expand action reads; each defaults to 0 when
	 * its extra is absent.
	 */
	private final static String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Carries status.name() in error and not-loaded broadcasts so receivers can tell which failure
	 * happened.
	 */
	private final static String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";


	/**
	 * Static, so it is shared by every instance of the service and by the static getters, and it
	 * outlives any single service instance.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true; once a cancel arrives, any later load or expand handled by this
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio67598_PlaylistManager() {
		super("Audio67598_PlaylistManager");

	}

	
	/**
	 * A max age of 0 disables the freshness check, so a stored playlist loaded through this intent
	 * is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio67598_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;

	}


	/**
	 * Returns null whenever the load fails, is cancelled or is too old, setting NOT_FOUND,
	 * ERROR_LOADING or STALE as it goes; only a successful load sets FRESH and notifies
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load returns null with its status unchanged, which lets
				// onHandleIntent mark it CANCELLED_LOADING.
				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.hasFailed())
					return playlist;

				//check if the file is fresh enough to use
				long age = now - loader.timestamp;

				// For example, with maxAgeMillis 86400000 and a file saved 90000000 ms before now,
				// age exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative age and is also STALE.
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				//load playlist
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				//tell AudioService that playlist has changed
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {			
				// This handler must come before the IOException one, because FileNotFoundException
				// is a subclass; it maps a missing file to NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;

	}

	
	/**
	 * Returns UNKNOWN when no STATUS has been stored yet; otherwise it rebuilds the enum from the
	 * name that saveStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			String name;
			if (settings.contains("STATUS")) {
				name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}

		}
		return status;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;

	}

	
	/**
	 * A null playlist or an empty filename fails at once with ERROR_SAVING. Otherwise the loader
	 * is replaced by one wrapping the playlist, so a cancel that arrives now targets the save,
	 * although onDestroy leaves it running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;

		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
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


	/**
	 * Every error broadcast reads this status, so each caller sets the new status before it calls
	 * broadcastError.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}


	/**
	 * commit writes synchronously on the calling thread, so readStatus in other components sees
	 * the new value as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();

			}

		}

	}


	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Filename and playlist id are added only when they are non-null; the status is always
	 * included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}


	/**
	 * EXPANDING also counts as saving, because an expand ends with a save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}


	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless a save is in progress, so a save can
		// finish while a load is aborted; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
					expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first so that isLoading reports true for the whole load,
				// including the filename check.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				//warn observers
				if(filename == null || "".equals(filename))
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loaded = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load returns and overrides any status
				// loadPlaylist set; a cancelled expander left over from an earlier expand also
				// counts.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The new playlist is stored as current before the broadcast is sent, so receivers
				// that call getCurrentPlaylist get the loaded one.
				if (loaded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Set the loaded playlist as the 'currentPlaylist'
					setCurrentPlaylist(loaded);

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				else  {
					Intent broadcast = new Intent();

					broadcast.setAction("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist set, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					
				}

				
			}else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a seed playlist from an earlier load or from setCurrentPlaylist;
				// without one the result is ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				//read seed playlist
				Playlist currentPlaylist = getCurrentPlaylist();
				
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = currentPlaylist.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A missing filename is null, not "", so the save flag is still read; savePlaylist
				// then rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Check if playlist was cancelled
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
					
				} else if (currentPlaylist != null) {
					//load arrays from resources
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the seed's id and title, copies its other
						// metadata, and build turns the four resource arrays into the expanded
						// playlist.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
														currentPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
	
							// copy settings from the seed playlist
							expander.description = currentPlaylist.description;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							expander.artwork = currentPlaylist.artwork;
	
							expanded = expander.expand(files, titles, descs, trackTypes).build();
	
						}
						
					}

				}

				// The main thread may cancel the expander while expand runs, so the result is
				// thrown away if that happened.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				// On success the order is: status EXPANDED, AudioService notified, current
				// playlist replaced, broadcast sent, then an optional save, which moves the status
				// on to SAVING and then SAVED or ERROR_SAVING.
				if(expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist.
					AudioService.onPlaylistExpanded(expanded);

					Intent broadcast = new Intent();
					broadcast.setAction("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set the expanded playlist as the 'currentPlaylist'
					setCurrentPlaylist(expanded);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcast);

					if (save) {
						savePlaylist(expanded, filename);

					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);

				}
							
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}
		
	}


	
	/**
	 * Runs on the main thread for every start request before the intent is queued, which lets a
	 * cancel reach a worker that is busy; the cancel intent is still passed to super and queued
	 * like any other.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
			
		}
		
		return super.onStartCommand(intent, flags, startId);
	}



}
