/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. Each action goes through setStatus, which keeps the status in a field and also writes it
 * to SharedPreferences, so the static isLoading/isExpanding/isSaving helpers can read it without a
 * service instance. Results go out as local broadcasts, and loads and expansions are also handed
 * to AudioService. The static currentPlaylist is set by a successful load or expansion and is read
 * by later expand and save requests, so one of those must succeed first. Cancel requests are
 * caught in onStartCommand on the main thread, while the worker is still busy.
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

public class Audio67525_PlaylistManager extends IntentService
{
	/**
	 * Action names accepted by onHandleIntent; CANCEL is acted on only in onStartCommand.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.brirotec.touba.Audio67525.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.brirotec.touba.Audio67525.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.brirotec.touba.Audio67525.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_PLAYLIST = "com.brirotec.touba.Audio67525.PlaylistManager.action.CANCEL";
	
	/**
	 * Intent extra keys. These lack the "Audio67525." segment, so they do not start with
	 * getPrefix().
	 */
	public static final String EXTRA_FILENAME = "com.brirotec.touba.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.brirotec.touba.PlaylistManager.extra.STATUS";
	
	/**
	 * Actions of the LocalBroadcastManager intents sent by this service. They reach only receivers
	 * in the same process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.brirotec.touba.Audio67525.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preferences file and key where setStatus stores the status's enum name.
	 */
	private static final String PREFS_NAME = "com.brirotec.touba.Audio67525.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and is shared with later intents and with
	 * callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; // the most recently loaded or expanded playlist
	/**
	 * Volatile because onStartCommand and onDestroy read or cancel these from the main thread
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The shown code only ever sets this to true, so after one cancel it stays true for the rest
	 * of this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio67525_PlaylistManager()
	{
		super("Audio67525_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio67525_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent; 
	}
	
	/**
	 * Returns the loaded playlist, or null when the load fails, is cancelled or is stale. It sets
	 * the matching status, and the caller chooses the broadcast from that status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before load() runs, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// don't do anything with the playlist if the loader was cancelled or failed
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				
				// For example, with maxAgeMillis 86400000 a playlist stored one hour ago has an
				// age of 3600000 and is kept. An age above the limit, or a negative age from a
				// timestamp in the future, marks it STALE.
				long playlistAge = now - loader.timestamp;
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException because FileNotFoundException is a
				// subclass of it. It gives a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise it turns the stored name back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PREFS_KEY_STATUS))
				retval = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return retval;
	}

	/**
	 * Matches the start of the action and broadcast names above, but not the extra keys.
	 */
	public static String getPrefix()
	{
		return "com.brirotec.touba.Audio67525.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, is refused with ERROR_SAVING and an error
	 * broadcast, and no file is written.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// don't save unless it is a valid playlist with a filename!
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared loader field with the status set to SAVING, so onDestroy will
			// not cancel a save that is in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Both the field and the preference are updated, so later broadcasts and the static status
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so the stored status is up to date before the
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the current field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and in isSaving as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    // Every broadcast helper relies on this manager, so it has to be set before any intent is
	    // handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// An in-progress save is left alone, but a pending or running load and any expansion are
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// maximum age before a stored playlist is treated as stale
				long maxAge24h = 86400000; // length of day in milliseconds
		    	// Used only when the extra is missing. 86400000 is 24 × 60 × 60 × 1000 ms.
		    	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge24h);
		    
		    	if (filename == null || "".equals(filename))
		    	{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
		    	else
		    	{
		    		// load the playlist
		    		playlist = loadPlaylist(filename, maxAge);

		    		// The cancel flags are checked after the load returns. A cancel that arrives
		    		// during loading turns even a successful result into CANCELLED_LOADING.
		    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		}
		    		else
		    		{
		    			if (playlist != null)
		    			{
		    				// broadcast loaded result
		    				if (playlist!= null)
		    				{
		    					Intent loadedIntent = new Intent();
		    				    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    				    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				    // Set only after the cancel check, so a cancelled load never
		    				    // replaces the current playlist.
		    				    currentPlaylist = playlist;
		    				    loadedIntent.putExtra(EXTRA_FILENAME, filename);
		    				    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				    broadcastManager.sendBroadcast(loadedIntent);
		    				}
		    			}
		    			else
		    			{
		    				// broadcast not loaded result
		    				Intent notLoadedIntent = new Intent();
		    				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The status tells receivers why nothing was loaded, for example
		    				// NOT_FOUND, STALE or ERROR_LOADING.
		    				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		    				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		    				broadcastManager.sendBroadcast(notLoadedIntent);
		    			}
		    		}
		    	}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expanding works on whatever the last load or expansion left here. If there is
				// none, the request ends with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// An empty filename turns saving off. A null filename with the flag set still
	    			// reaches savePlaylist, which refuses it.
	    			boolean saveAfterExpanding = !("".equals(filename))
	    					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
	    			if (!cancelled)
	    			{
	    				if (playlist != null)
	    				{
	    					Resources resources = getResources();
	    					if (resources != null)
	    					{
	    						// The expander starts from the current playlist's id and title,
	    						// and its other metadata is copied across before expand() adds the
	    						// tracks from the four arrays.
	    						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	    						if (expander != null)
	    						{
	    							String[] files = resources.getStringArray(filesResId);
	    							String[] titles = resources.getStringArray(titlesResId);
	    							String[] descriptions = resources.getStringArray(descriptionsResId);
	    							String[] trackTypes = resources.getStringArray(trackTypesResId);
	    							expander.description = playlist.description;
	    							expander.author = playlist.author;
	    							expander.category = playlist.category;
	    							expander.artwork = playlist.artwork;
	    							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	    						}
	    					}	
	    				}
	    			}
	    			else
	    			{
	    				// This early return skips the expansion entirely and reports the cancel
	    				// with the current playlist's id.
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
	    			}
	    		
	    			if (expander != null && expander.isCancelled())
	    			{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
	    			else
	    			{
			    		if (expandedPlaylist != null)
			    		{
			    			setStatus(PlaylistStatus.EXPANDED);
			    			
			    			AudioService.onPlaylistExpanded(expandedPlaylist);
			    			
			    			// broadcast expanded result
		    				if (expandedPlaylist != null)
		    				{
		    					Intent expandedIntent = new Intent();
		    					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    					// The expanded playlist becomes the current one, so a later
		    					// ACTION_SAVE_PLAYLIST writes it.
		    					currentPlaylist = expandedPlaylist;
		    					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    					broadcastManager.sendBroadcast(expandedIntent);
		    				}
		    				
			    			if (saveAfterExpanding)
			    				savePlaylist(expandedPlaylist, filename);
			    		}
			    		else
			    		{
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    					broadcastError(null, playlistId);
			    		}
	    			}
				}
				else
				{
					// There is no current playlist to expand, so the error broadcast carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist. If nothing has been loaded or expanded, savePlaylist
				// gets null and reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// Handled here on the main thread because onHandleIntent handles intents one at a time
			// and would only reach this one after the running work had finished.
			if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The super call still queues every intent, including cancel, for onHandleIntent, which
		// ignores the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}
}
