/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. A load reads a saved playlist
 * through Playlist.PlaylistLoader, rejects it when older than the requested maximum age, and on
 * success stores it in the static currentPlaylist that callers share. An expand builds a larger
 * playlist from string-array resources on top of that current playlist and can then save it. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through the static isLoading, isSaving and isExpanding helpers. A CANCEL
 * intent is handled on the main thread in onStartCommand, outside the request queue, so it can
 * stop the loader or expander the worker thread is running.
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

public class Audio63078_PlaylistManager extends IntentService {

	static final String PREFERENCE_BASENAME = "com.brirotec.touba.Audio63078.PlaylistManager";
    static final String EXTRA_BASENAME = "com.brirotec.touba.PlaylistManager.extra.";
    public static final String ACTION_BASENAME = "com.brirotec.touba.Audio63078.PlaylistManager.action.";
    public static final String BROADCAST_BASENAME = "com.brirotec.touba.Audio63078.PlaylistManager.broadcast.";
    
    public static final String ACTION_LOAD = ACTION_BASENAME + "LOAD";
    public static final String ACTION_SAVE = ACTION_BASENAME + "SAVE";
    public static final String ACTION_CANCEL = ACTION_BASENAME + "CANCEL";
    public static final String ACTION_EXPAND = ACTION_BASENAME + "EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASENAME + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASENAME + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_BASENAME + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_BASENAME + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASENAME + "ERROR";
    
    private static final String EXTRA_FILENAME = "FILENAME";
    private static final String EXTRA_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

    
    /**
     * Static so the loaded or expanded playlist outlives this service instance, which stops once
     * its queue is empty, and stays readable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel these
     * helpers while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set by a CANCEL intent and never reset, so once set, every later load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name, while other components
     * read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(Audio63078_PlaylistManager.ACTION_LOAD, null, context, Audio63078_PlaylistManager.class);
    	intent.putExtra(EXTRA_BASENAME + EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_BASENAME + EXTRA_MAX_AGE, 0L);
    	return intent;
    }
    
	/**
	 * Reads the status last persisted under the STATUS key and returns UNKNOWN when none has been
	 * written; writeStatus stores status.name(), which valueOf turns back into the enum constant.
	 */
	@SuppressWarnings("resource")
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		String statusString;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_BASENAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(EXTRA_STATUS)) {
        	statusString = prefs.getString(EXTRA_STATUS, PlaylistStatus.UNKNOWN.name());
        	result = PlaylistStatus.valueOf(statusString);
        }
        
        return result;
	}

	public static String getPrefix() {
		return PREFERENCE_BASENAME + ".";
	}
	
	/**
	 * Lets other components replace the shared playlist that later expand and save requests
	 * operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    public Audio63078_PlaylistManager() {
        
    	super("Audio63078_PlaylistManager");
    }

    @Override
    public void onCreate() {

    	super.onCreate();
    	// Created before any intent is handled because every broadcast path sends through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker thread is still inside a load or expand; the CANCEL intent is still queued by
        // super and matches no branch in onHandleIntent.
        if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(null != playlistLoader) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(null != playlistExpander) {
            	playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which again cancels whichever helper is still running
            // or pending.
            stopSelf();
         }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    
    	// The loader is left alone while status is SAVING, so destroying the service does not
    	// cancel a save in progress; the expander is cancelled whatever the status.
    	if(status != PlaylistStatus.SAVING && null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if(null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(null == intent) {
        	return;
        }
        
    	final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_BASENAME + EXTRA_FILENAME);
        	long maxAge = intent.getLongExtra(EXTRA_BASENAME + EXTRA_MAX_AGE, 86400000L); // default: 1 day
        	// A missing or empty name fails at once; broadcastError leaves out the filename extra
        	// when it is null.
        	if(null == filename || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
            final Playlist result = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result because a cancelled load also returns null
            // and would otherwise be reported as not loaded.
            if(cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            }
            else if(null == result) {
            	Intent notLoadedBroadcast = new Intent();
                notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedBroadcast.putExtra(EXTRA_BASENAME + EXTRA_STATUS, status.name());
                notLoadedBroadcast.putExtra(EXTRA_BASENAME + EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedBroadcast);
            }
            else {
            	if (result != null) {
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on success, so a failed or stale load
                    // leaves the previous one in place.
                    currentPlaylist = result;
                    loadedBroadcast.putExtra(EXTRA_BASENAME + EXTRA_FILENAME, filename);
                    loadedBroadcast.putExtra(EXTRA_BASENAME + EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(loadedBroadcast);
            	}
            }
        }
        else if(ACTION_EXPAND.equals(action)) {

        	setStatus(PlaylistStatus.EXPANDING);
            String filename;
            // Snapshot of the shared playlist taken once, so a concurrent setCurrentPlaylist
            // cannot change which playlist is expanded or whose id is reported.
            final Playlist currentPlaylist = Audio63078_PlaylistManager.currentPlaylist;
            if(null != currentPlaylist) {
            	int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
            	final String currentPlaylistId = currentPlaylist.id;
            	boolean saveAfterExpanding;
            	Playlist result = null;
	            // All four resource ids must be supplied; with the default 0, getStringArray
	            // throws Resources.NotFoundException.
	            filesResourceId = intent.getIntExtra(EXTRA_BASENAME + EXTRA_FILES_RES_ID, 0);
	            titlesResourceId = intent.getIntExtra(EXTRA_BASENAME + EXTRA_TITLES_RES_ID, 0);
	            descriptionsResourceId = intent.getIntExtra(EXTRA_BASENAME + EXTRA_DESCRIPTIONS_RES_ID, 0);
	            trackTypesResourceId = intent.getIntExtra(EXTRA_BASENAME + EXTRA_TRACK_TYPES_RES_ID, 0);
	            filename = intent.getStringExtra(EXTRA_BASENAME + EXTRA_FILENAME);
	            // An absent filename extra yields null, which passes the empty-string test, so the
	            // flag can still be true; savePlaylist then reports ERROR_SAVING.
	            saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_BASENAME + EXTRA_SAVE_AFTER_EXPANDING, false);
            	if(cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylist.id);
            		return;
            	}
            	else if(null != currentPlaylist) { 
		            Resources resources = getResources();
		            if(null != resources) {
		            	// The expander starts from the current playlist's id and url and copies
		            	// its artwork, author, category and description, so the expanded playlist
		            	// keeps that metadata.
		            	playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.url);
		            	if(null != playlistExpander) {
	
			            	String[] files = resources.getStringArray(filesResourceId);
				            String[] titles = resources.getStringArray(titlesResourceId);
				            String[] descriptions = resources.getStringArray(descriptionsResourceId);
				            String[] trackTypesStrings = resources.getStringArray(trackTypesResourceId);
				            playlistExpander.artwork = currentPlaylist.artwork;
				            playlistExpander.author = currentPlaylist.author;
				            playlistExpander.category = currentPlaylist.category;
				            playlistExpander.description = currentPlaylist.description;
			            	Playlist.PlaylistExpander builder = playlistExpander.expand(files, titles, descriptions, trackTypesStrings);
			            	result = builder.build();
		            	}
		            }
            	}
            	
            	// Checked before the null test so a cancelled expansion reports
            	// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            	if(null != playlistExpander && playlistExpander.isCancelled()) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, currentPlaylistId);
	                return;
            	}
            	
            	if(null == result) {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, currentPlaylistId);
            	}
            	else {
	                setStatus(PlaylistStatus.EXPANDED);
	                // AudioService receives the expanded playlist, before currentPlaylist is
	                // replaced below.
	                AudioService.onPlaylistExpanded(result);

	                if(result != null) {
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(BROADCAST_EXPANDED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    Audio63078_PlaylistManager.currentPlaylist = result;
	                    broadcast.putExtra(EXTRA_BASENAME + EXTRA_PLAYLIST_ID, result.id);
	                    broadcastManager.sendBroadcast(broadcast);
	                }
	                
	                // The save runs on this worker thread before the next queued intent, moving
	                // the status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
	                if(saveAfterExpanding) {
	                    savePlaylist(result, filename);
	                }
            	}
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if(ACTION_SAVE.equals(action)) {
        	
        	// Saves whatever playlist is current at this moment, whether it came from an earlier
        	// load, an expand or setCurrentPlaylist.
        	setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(EXTRA_BASENAME + EXTRA_FILENAME);
        	savePlaylist(currentPlaylist, filename);
        }
    }
    
    /**
     * Wraps the playlist in a new PlaylistLoader kept in playlistLoader, so onDestroy sees it
     * together with the SAVING status and leaves it running; an IOException ends as ERROR_SAVING
     * plus an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {

    	if(null == playlistToSave || null == fileName || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
    	if(null == playlistLoader) {
    		return;
    	}
    	
    	try {
			playlistLoader.save(this, fileName);
	    	setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
    }

	/**
	 * Returns null unless the file loads without failure or cancellation and is fresh enough; each
	 * outcome sets its own status except a cancelled load, which leaves LOADING for onHandleIntent
	 * to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		
    	playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if(null != playlistLoader) {
	        try {
	            // Holds the time before loading; after a successful load it becomes the playlist's
	            // age in milliseconds measured from its stored timestamp.
	            long age = System.currentTimeMillis();
	
	            playlistLoader.load(this, fileName);
	            if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		            age = age - playlistLoader.timestamp;
		            // A zero or negative maxAge turns off the check, and a negative age, from a
		            // timestamp in the future, also counts as stale; with maxAge 86400000 and a
		            // timestamp 90000000 ms earlier, age is 90000000, above the limit, so the load
		            // ends STALE and returns null.
		            if(0 < maxAge && (0 > age || age > maxAge)) {
		                setStatus(PlaylistStatus.STALE);
	                    return result;
		            }
		            result = playlistLoader.getPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            AudioService.onPlaylistLoaded(result);
	            }
	            else if(playlistLoader.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        }
	        catch(FileNotFoundException e) {
	            // Caught before IOException because FileNotFoundException is a subclass and gets
	            // its own NOT_FOUND status.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch(IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
    
        return result;
	}
    
	/**
	 * Status changes go through here so the field and the persisted copy stay in step; callers set
	 * the status before broadcasting because the broadcasts read the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(EXTRA_STATUS, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus status) {

    	@SuppressWarnings("resource")
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_BASENAME, Context.MODE_PRIVATE);
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }	

    /**
     * Sends the current status name with whichever of filename and playlist id are non-null;
     * receivers tell the kind of failure apart by that status.
     */
    private void broadcastError(String filename, String id) {
        
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BASENAME + EXTRA_STATUS, status.name());
        if(null != filename) {
        	broadcast.putExtra(EXTRA_BASENAME + EXTRA_FILENAME, filename);
        }
        if(null != id) {
        	broadcast.putExtra(EXTRA_BASENAME + EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BASENAME + EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {

		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
	 * checks return true.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
}
