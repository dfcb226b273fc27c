/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a
 * persisted playlist file. EXPAND builds a fuller playlist from the current one plus four resource
 * string arrays. SAVE writes the current playlist to a file. Results go out as local broadcasts,
 * and the static currentPlaylist carries the last loaded or expanded playlist into later EXPAND
 * and SAVE requests. Every status change is kept in a field and also committed to shared
 * preferences, so other components can poll it through readStatus and the is* helpers, while
 * CANCEL is acted on in onStartCommand on the main thread so it can reach work already running.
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

public class Audio67538_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance: it is replaced by a successful LOAD or
	 * EXPAND or by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
	 * shown ever clears it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Published by the worker thread so that onStartCommand and onDestroy, on the main thread, can
	 * mark the running load or save as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
    /**
     * In-memory copy of the last status, used for the STATUS extra of outgoing broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio67538_PlaylistManager() {
		super("Audio67538_PlaylistManager");
	}
	
	/**
	 * Without the max-age extra, onHandleIntent would default to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
			new Intent("com.brirotec.touba.Audio67538.PlaylistManager.action.LOAD", null, context, Audio67538_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //Infinite, so locally-persisted playlist is always available unless there's an error.
		return intent;
	}

	/**
	 * Null or empty input gives ERROR_SAVING and an ERROR broadcast at once, and that broadcast
	 * has no FILENAME extra when the filename is null; otherwise the status goes SAVING, then
	 * SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) ||  "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy can see it; onDestroy leaves the loader alone while the
		// status is SAVING, so a save already under way is not cut short.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an I/O error; the
	 * status set here records which, except for a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// Taken before the read, so the age is measured against the moment loading began.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			// For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
			// exceeds the limit, so the status becomes STALE and null is returned; a timestamp
			// later than now gives a negative age and is also treated as stale, but only when
			// maxAgeMillis is positive.
			long age = now - loader.timestamp;
			if ((maxAgeMillis > 0) && ( (age < 0) || (age > maxAgeMillis) )) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * The returned string is the start of every action and broadcast name used here, but not of
	 * the extra keys, which use a different prefix.
	 */
	public static String getPrefix() {
		return "com.brirotec.touba.Audio67538.PlaylistManager.";
	}
	
	/**
	 * commit() writes synchronously, so readStatus called from another context sees the value once
	 * this returns.
	 */
	private void putStatusPreference(String key, PlaylistStatus status) {
		// This preferences name must match the one in readStatus, or the status would be written
		// where readers never look.
		SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.Audio67538.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
	    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING also counts as saving, since an EXPAND request can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
    /**
     * Both the field and the stored preference are updated, so broadcasts from this instance and
     * outside callers of readStatus see the same value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatusPreference("STATUS", status);
    }
    /**
     * Works from any context, even when the service is not running, because it reads the committed
     * preference; that value stays after the service stops until the next setStatus, and it is
     * UNKNOWN only if no status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.brirotec.touba.Audio67538.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
    }
	@Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread even while the worker is busy, which is why cancellation is
		// flagged here; the CANCEL intent is still passed to super and queued, and onHandleIntent
		// then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.brirotec.touba.Audio67538.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
    public void onDestroy() {
		// The loader is cancelled by writing its state directly, not by calling a method.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) //if not in the middle of saving, abort.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if ((builder != null) && (builder.isPending() || builder.isRunning()))
    		builder.cancel();
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
    	// Each branch sets a status first and ends with exactly one broadcast, except that EXPAND
    	// may go on to a save and send a second one.
    	if (intent == null)
    		return;
        final String action = intent.getAction();
        if ("com.brirotec.touba.Audio67538.PlaylistManager.action.LOAD".equals(action))
        {
			setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    		// Status is already LOADING at this point, so an empty request shows as ERROR_LOADING.
    		if ((filename == null) || ("".equals(filename))) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    	        broadcastError(filename, null);
    			return;
    		}
            // After the load returns, any of the three cancel signals turns the result into
            // CANCELLED_LOADING, replacing whatever status loadPlaylist set, even if a playlist
            // was read.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            if (cancelled || 
            	((this.loader != null) && (this.loader.isCancelled())) ||
            	((this.builder != null) && (this.builder.isCancelled())))
            {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The static is updated before the broadcast goes out, so a receiver that
                	// calls getCurrentPlaylist sees the new playlist.
                	Audio67538_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            	return;
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers read the reason from this status extra (STALE, NOT_FOUND or
                // ERROR_LOADING).
                broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            	return;
            }
        } else if ("com.brirotec.touba.Audio67538.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist already set by an earlier LOAD or by setCurrentPlaylist;
			// without one it ends with ERROR_EXPANDING and an ERROR broadcast with no filename or
			// id.
			Playlist playlist =  Audio67538_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
			}
			final String playlistId = playlist.id;
            // All four resource ids default to 0 when the extras are absent.
            final int filesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
            // The flag is honoured only when the filename is not empty; a null filename passes
            // this test and then ends in ERROR_SAVING inside savePlaylist.
            final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist;
            // A CANCEL already seen stops the request before any expanding work begins.
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
            	Resources resources = getResources();
            	if (resources == null) {
            		expandedPlaylist = null;
            	} else {
            		// Stored in the field so that CANCEL and onDestroy can cancel the expansion
            		// while expand runs; description, artwork, author and category are then copied
            		// from the source playlist.
            		builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            		if (builder == null) {
            			expandedPlaylist = null;
            		} else {
            			final String[] filenames = resources.getStringArray(filesResId);
            			final String[] titles = resources.getStringArray(titlesResId);
            			final String[] descriptions = resources.getStringArray(descriptionsResId);
            			final String[] trackTypes = resources.getStringArray(trackTypesResId);
            			builder.description = playlist.description;
            			builder.artwork = playlist.artwork;
            			builder.author = playlist.author;
            			builder.category = playlist.category;
            			expandedPlaylist = 
            				builder.expand(filenames, titles, descriptions, trackTypes).build();
            		}
            	}
            } else {
            	expandedPlaylist = null;
            }
			// Checked before the result is used, so a cancel during expand wins even if a playlist
			// came back.
			if ((builder != null) && (builder.isCancelled()))
            {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
			if (expandedPlaylist != null) {
    			// Order of steps: status EXPANDED, AudioService notified, currentPlaylist
    			// replaced, PLAYLIST_EXPANDED broadcast, then the optional save, which moves the
    			// status on to SAVING and then SAVED or ERROR_SAVING.
    			setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	Audio67538_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            	if (saveAfter)
                    savePlaylist(expandedPlaylist, filename);
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
			}
        } else if ("com.brirotec.touba.Audio67538.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
            // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
            savePlaylist(Audio67538_PlaylistManager.currentPlaylist, filename);
        } else if ("com.brirotec.touba.Audio67538.PlaylistManager.action.CANCEL".equals(action)) {
        	// Cancellation is handled in onStartCommand.
        }
    }

    /**
     * The STATUS extra carries whatever status was set just before this call, which is how
     * receivers tell the error cases apart; filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
        return;
	}

	/**
	 * Sent only after the write succeeds; its one extra is the filename.
	 */
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
        return;
	}
}
