/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every status change is kept in a field,
 * for broadcast extras, and in shared preferences, which readStatus and the isX helpers poll. A
 * static current playlist links the actions: LOAD replaces it, EXPAND builds a full playlist from
 * resource string arrays based on it and replaces it, and SAVE writes it to a file. CANCEL is
 * handled in onStartCommand on the main thread, which flags the instance, cancels the loader and
 * expander, and stops the service.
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

public class Audio176748_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives service instances; it stays null until a load, an expand or
   * setCurrentPlaylist sets it, and EXPAND and SAVE fail while it is null.
   */
  private static Playlist currentPlaylist;
  /**
   * The loader, expander and cancel flag are written on the worker thread and read from the main
   * thread in onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Never cleared once set, so any later LOAD or EXPAND handled by this instance reports
   * cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio176748_PlaylistManager() {
    super("Audio176748_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.brirotec.touba.Audio176748.PlaylistManager.action.LOAD", null, context, Audio176748_PlaylistManager.class);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
    // A maximum age of 0 turns off the staleness check, because loadPlaylist tests only positive
    // ages; a LOAD intent without this extra defaults to one day.
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String fileName, long maxAge) {
    this.loader = new Playlist.PlaylistLoader();
    if(this.loader != null) {
	    try {
	      long now = System.currentTimeMillis();
		  loader.load(this, fileName);
	      // On failure the status becomes ERROR_LOADING. A cancelled load returns null without a
	      // status, and onHandleIntent then sets CANCELLED_LOADING.
	      if (this.loader.hasFailed())
		this.setStatus(PlaylistStatus.ERROR_LOADING);
	      if (this.loader.isCancelled() || this.loader.hasFailed())
		return null;
	      // With a positive maximum age, a playlist saved too long ago (or in the future) is stale
	      long age = now - loader.timestamp;
	      // Example: with a one-day limit of 86400000 ms, a playlist saved 25 hours earlier has an
	      // age of 90000000 ms, so it is marked STALE.
	      if (maxAge > 0L && (age < 0L || age > maxAge)) {
		this.setStatus(PlaylistStatus.STALE);
		return null;
	      }
	      Playlist playlist = loader.getPlaylist(this);
	      this.setStatus(PlaylistStatus.FRESH);
	      AudioService.onPlaylistLoaded(playlist);
	      return playlist;
	    } catch (FileNotFoundException fileNotFoundException) {
	    	setStatus(PlaylistStatus.NOT_FOUND);

	    } catch (IOException iOException) {
	      iOException.printStackTrace();
    	  	setStatus(PlaylistStatus.ERROR_LOADING);
	    }
    }
    return null;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
    SharedPreferences sharedpreferences;
    PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
    sharedpreferences = contextwrapper.getSharedPreferences("com.brirotec.touba.Audio176748.PlaylistManager", 0);
    if (sharedpreferences != null && sharedpreferences.contains("STATUS")) {
	
		    // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
		    // name.
		    playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		    return playliststatus;
	
    } else {
    	return playliststatus;
    }	
  }
  
  public static String getPrefix() {
    return "com.brirotec.touba.Audio176748.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName) {
    // A null playlist or a null or empty name skips the save and ends in ERROR_SAVING.
    if (playlist != null && fileName != null && !"".equals(fileName)) {
	    this.setStatus(PlaylistStatus.SAVING);
	    this.loader = new Playlist.PlaylistLoader(playlist);
	    if(loader == null) {
		    return;
	    }
	    try {
	      loader.save(this, fileName);
	      setStatus(PlaylistStatus.SAVED);
	      this.broadcastSaved(fileName);
	      return;
	    } catch (IOException iOException) {
	      iOException.printStackTrace();
	    }
    }
    // Reached for invalid arguments or after an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);	
    this.broadcastError(fileName, null);
	return;
  }
  
  /**
   * The field feeds the broadcast extras, and the stored copy feeds readStatus.
   */
  private void setStatus(PlaylistStatus playliststatus) {
    this.status = playliststatus;
    this.saveStatus("STATUS", this.status);
  }
  
  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus playliststatus) {
    SharedPreferences sharedpreferences = this.getSharedPreferences("com.brirotec.touba.Audio176748.PlaylistManager", 0);
    if(sharedpreferences != null) {
	    SharedPreferences.Editor editor = sharedpreferences.edit();
	    if(editor != null) {
		    editor.putString(key, playliststatus.name());
		    // commit writes synchronously, so the stored status is current before any broadcast
		    // that follows.
		    editor.commit();
	    }
    }
  }
  
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Reads the status field, so callers set the status before broadcasting the error.
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextwrapper) {
    return Audio176748_PlaylistManager.readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextwrapper) {
    PlaylistStatus playliststatus = Audio176748_PlaylistManager.readStatus(contextwrapper);
    return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper contextwrapper) {
    PlaylistStatus playliststatus = Audio176748_PlaylistManager.readStatus(contextwrapper);
    return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
  }
  
  @Override
public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
public void onDestroy() {
    // A loader used for saving is not marked cancelled; a loading one that is still pending or
    // running is.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.expander != null && (expander.isPending() || expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
protected void onHandleIntent(Intent intent) {
    if (intent != null) {
	String action = intent.getAction();
	if ("com.brirotec.touba.Audio176748.PlaylistManager.action.LOAD".equals(action)) {
	    // Stored first, so isLoading reports true while the work runs.
	    this.setStatus(PlaylistStatus.LOADING);
	    String fileName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
	    long maxAge = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	    Playlist playlist = null;
	    if (fileName != null && !"".equals(fileName)) {
		playlist = this.loadPlaylist(fileName, maxAge);
		// Cancellation takes precedence over the result; an expander left from an earlier EXPAND
		// also counts.
		if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
		    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		    this.broadcastError(fileName, null);
		} else if (playlist != null) {
		    if(playlist != null) {
			Intent loadedBroadcast = new Intent();
			loadedBroadcast.setAction("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadedBroadcast.addCategory("android.intent.category.DEFAULT");
			// The current playlist is replaced before the broadcast, so receivers see the new one.
			currentPlaylist = playlist;
			loadedBroadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
			loadedBroadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			this.broadcastManager.sendBroadcast(loadedBroadcast);
		    }
		} else {
		    Intent notLoadedBroadcast = new Intent();
		    notLoadedBroadcast.setAction("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
		    // The status carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
		    // ERROR_LOADING.
		    notLoadedBroadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", this.status.name());
		    notLoadedBroadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", fileName);
		    this.broadcastManager.sendBroadcast(notLoadedBroadcast);
		}
	    } else {
		this.setStatus(PlaylistStatus.ERROR_LOADING);
		this.broadcastError(fileName, null);
	    }
	} else if ("com.brirotec.touba.Audio176748.PlaylistManager.action.EXPAND".equals(action)) {
	    this.setStatus(PlaylistStatus.EXPANDING);
	    Playlist current = currentPlaylist;
	    if (current != null) {
		Playlist basePlaylist = current;
		String playlistId = basePlaylist.id;
		// The four array ids default to 0, which is not a valid resource id, so callers must
		// supply them.
		int filesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
		int titlesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
		int descriptionsResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		int trackTypesResId = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		String fileName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
		// A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
		boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

		Playlist expanded = null;
		// Checked only before expansion starts; a cancel during expansion is caught through the
		// expander's state afterwards.
		if (cancelled) {
		    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    this.broadcastError(null, basePlaylist.id);
		    return;
		} else if(basePlaylist != null) {
		    Resources resources = this.getResources();
		    if(null != resources) {
			    // Build the full playlist from the track arrays in the resources
			    this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
			    if(expander != null) {  
					    String[] fileAssets = resources.getStringArray(filesResId);
					    String[] titles = resources.getStringArray(titlesResId);
					    String[] descriptions = resources.getStringArray(descriptionsResId);
					    String[] trackTypes = resources.getStringArray(trackTypesResId);
					    expander.author = basePlaylist.author;
					    expander.artwork = basePlaylist.artwork;
					    expander.description = basePlaylist.description;
					    expander.category = basePlaylist.category;
					    expanded = expander.expand(fileAssets, titles, descriptions, trackTypes).build();
			    
		    	}
		    }  
		}

		if (expander != null && expander.isCancelled()) {
		    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    this.broadcastError(null, playlistId);
		} else {
		    if(expanded != null) {
			this.setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told before the current playlist is swapped and the broadcast goes
			// out.
			AudioService.onPlaylistExpanded(expanded);
			if(expanded != null) {
			    Intent expandedBroadcast = new Intent();
			    expandedBroadcast.setAction("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    expandedBroadcast.addCategory("android.intent.category.DEFAULT");
			    currentPlaylist = expanded;
			    expandedBroadcast.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
			    this.broadcastManager.sendBroadcast(expandedBroadcast);
			}
			// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
			if (save) {
			    this.savePlaylist(expanded, fileName);
			    return;
			}
		    } else {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, playlistId);
		    }
		}
	    } else {
		// With no current playlist there is nothing to expand, so the error carries no id.
		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		this.broadcastError(null, null);
	    }
	} else if ("com.brirotec.touba.Audio176748.PlaylistManager.action.SAVE".equals(action)) {
	    this.setStatus(PlaylistStatus.SAVING);
	    // A null current playlist ends in ERROR_SAVING. A CANCEL that reaches onHandleIntent does
	    // nothing, because onStartCommand already acted on it.
	    this.savePlaylist(currentPlaylist, intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME"));
	} else {
	    "com.brirotec.touba.Audio176748.PlaylistManager.action.CANCEL".equals(action);
	}
    }
  }
  
  @Override
public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null) {
	    // Runs on the main thread before the intent is queued, so the cancel reaches work that is
	    // already running on the worker thread.
	    if("com.brirotec.touba.Audio176748.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		    this.cancelled = true;
		    if(loader != null)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    if(expander != null)
			expander.cancel();
		    this.stopSelf();
	    }
    }
    // CANCEL intents are also passed to the base class, which queues them for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
