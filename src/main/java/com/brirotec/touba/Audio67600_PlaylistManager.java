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
 * <p/>Service (running off the UI thread to avoid ANR) that loads, expands and saves Playlists.
 * What it has to do is told to it via the action of each Intent it receives, and results are
 * broadcast to receivers in this app.
 */
public class Audio67600_PlaylistManager extends IntentService
{
	// Used to broadcast results to BroadcastReceiver objects in this app.
	private LocalBroadcastManager broadcaster;

	// Used to load or save the Playlist.  This must be stored away as a member property, so it 
	// can be cancelled when onDestroy() or onStartCommand() is called.
	private volatile Playlist.PlaylistLoader loader;
	
	// Used to expand the Playlist.  This must be stored away as a member property, so it can be 
	// cancelled when onDestroy() or onStartCommand() is called.
	private volatile Playlist.PlaylistExpander expander;

	// Used to store the most recent known status.  Used to write state to SharedPreferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService runs onHandleIntent() for one Intent at a time on a single worker thread; this
	 * name is given to that thread.
	 */
	public Audio67600_PlaylistManager() 
	{
		super("Audio67600_PlaylistManager");
	}

	// The Playlist most recently loaded or expanded.
	static private Playlist lastPlaylist;

	// Set once a cancel request has been received in onStartCommand().
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives one service instance: LOAD and EXPAND set it, while EXPAND and SAVE
	 * read it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio67600_PlaylistManager.lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio67600_PlaylistManager.lastPlaylist = playlist;
	}

	/*
	 * *****************************************************************************************************
	 * Stores the status and persists it to SharedPreferences.
	 * *****************************************************************************************************
	 */	
	private void setStatus(PlaylistStatus playlist_status)
	{
		// The status is kept in memory for broadcasts and persisted so the static is...() checks
		// can read it from any component without a service instance.
		this.status = playlist_status;
		persistStatus("STATUS", playlist_status);
	}
	
	/*
	 * *****************************************************************************************************
	 * Sends an Intent with an Action of "com.brirotec.touba.Audio67600.PlaylistManager.broadcast.ERROR" 
	 * and Extras that communicate the current status and, if given, (1) the filename of the Playlist, 
	 * and (2) the id of the Playlist.
	 * *****************************************************************************************************
	 */	
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at send time, so callers must call setStatus() before
		// broadcastError().
		localIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null) 
			localIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);

		if(playlistId != null)
			localIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(localIntent);
	}

	/*
	 * *****************************************************************************************************
	 * Sends an Intent with an Action of "com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_SAVED" 
	 * and one Extra that communicates the filename.
	 * *****************************************************************************************************
	 */	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);

		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(localIntent);
	}


	/*
	 * *****************************************************************************************************
	 * Cancels a load that is still running (unless the loader is saving) and an expansion that is
	 * still running.
	 * *****************************************************************************************************
	 */	
	@Override
	public void onDestroy()
	{
		// ============================================================
		if(status != PlaylistStatus.SAVING && loader != null)
		{
			// Skipped while SAVING, so a write is not cancelled when the service is destroyed;
			// onStartCommand() cancels the loader regardless of status.
			if(loader.isRunning() || loader.isPending()) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// ============================================================
		if(expander != null) 
		{
			if(expander.isPending() || expander.isRunning()) 
				expander.cancel();
		}

		// ============================================================
		super.onDestroy();
	}

	/*
	 * *****************************************************************************************************
	 * Loads, expands or saves a Playlist, depending on the action of the Intent.
	 * *****************************************************************************************************
	 */	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null) 
		{
			final String action = intent.getAction();
			
			if("com.brirotec.touba.Audio67600.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent()
				// passes 0, which disables the age check.
				final long max_age_milliseconds = intent.getLongExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

				// ============================================================
				if(filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); 
				}

				// ============================================================
				else
				{
					final Playlist playlist = loadPlaylist(filename, max_age_milliseconds);

					// ============================================================
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					// ============================================================
					else if(playlist == null) 
					{
						// A null playlist covers NOT_FOUND, STALE and ERROR_LOADING (also set for a
						// failed read); the STATUS extra tells receivers which.
						Intent localIntent = new Intent();
						localIntent.setAction("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);

						// Broadcasts the Intent to receivers in this app.
						broadcaster.sendBroadcast(localIntent);
					}

					// ============================================================
					else // playlist != null
					{
						if(playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting, so receivers calling getCurrentPlaylist() see
							// the new playlist.
							lastPlaylist = playlist;
							localIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				}
			}
			
			// ############################################################
			// ############################################################
			else if("com.brirotec.touba.Audio67600.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so a concurrent change to lastPlaylist does not affect this
				// expansion.
				final Playlist template = lastPlaylist;

				// ============================================================
				if(template == null) 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				// ============================================================
				else
				{
					// The resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four extras are required.
					final int files_res_id = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", 0);
					final int names_res_id = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist() then reports ERROR_SAVING.
					final boolean save_after_expanding = !("".equals(filename)) && intent.getBooleanExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Kept so the cancel and error broadcasts below carry the template's id.
					final String playlistId = template.id;
					Playlist expanded_playlist = null;

					// ============================================================
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}

					// ============================================================
					else if(template != null)
					{
						final Resources resources = this.getResources();

						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(template.id, template.title);

							// ============================================================
							if(expander != null)
							{
								String files_array[] 					= resources.getStringArray(files_res_id);
								String names_array[] 					= resources.getStringArray(names_res_id);
								String descriptions_array[] 			= resources.getStringArray(descriptions_res_id);
								final String track_types_array[] 	= resources.getStringArray(track_types_res_id);

								// Copies the template's settings so the expanded playlist keeps
								// them.
								expander.author     = template.author;
								expander.category    = template.category;
								expander.artwork               = template.artwork;
								expander.description = template.description;

								expanded_playlist = expander.expand(files_array, names_array, descriptions_array, track_types_array).build();
							}
						}
					}

					// The expansion may have been cancelled meanwhile via onStartCommand().
					if((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					// ============================================================
					else if(expanded_playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, which also replaces lastPlaylist below.
						AudioService.onPlaylistExpanded(expanded_playlist);

						if(expanded_playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before broadcasting, so a later SAVE writes the expanded
							// playlist.
							lastPlaylist = expanded_playlist;
							localIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}

						if(save_after_expanding)
						{
							// Saving moves the status from EXPANDED on to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded_playlist, filename);
						}
					}

					// ============================================================
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} // if(template == null) 
			}

			// ############################################################
			// ############################################################
			else if("com.brirotec.touba.Audio67600.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null lastPlaylist or an empty or missing filename ends in ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME"));
			}

			// ############################################################
			// ############################################################
			else if("com.brirotec.touba.Audio67600.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Actions and broadcasts use this prefix; extras use "com.brirotec.touba.PlaylistManager."
	 * without "Audio67600", so receivers must match each separately.
	 */
	public static String getPrefix()
	{
		return "com.brirotec.touba.Audio67600.PlaylistManager.";
	}

	/*
	 * *****************************************************************************************************
	 * Creates an Intent for loading/reading a Playlist.  A max age of 0 means any age is accepted.
	 * *****************************************************************************************************
	 */	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Construct a load (read-only) request for this service.

		Intent intent = new Intent("com.brirotec.touba.Audio67600.PlaylistManager.action.LOAD", 
									  null, 
									  context, 
									  Audio67600_PlaylistManager.class);

		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", filename);
		// 0 overrides the 24-hour default, so any age is accepted.
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reflects the last persisted value, which stays LOADING or EXPANDING if the process ends
	 * before a later status is written.
	 */
	static boolean isLoading(ContextWrapper ctx_wrapper)
	{
		final PlaylistStatus status = Audio67600_PlaylistManager.readStatus(ctx_wrapper);
		return (status == PlaylistStatus.LOADING 
			 || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx_wrapper)
	{
		final PlaylistStatus status = Audio67600_PlaylistManager.readStatus(ctx_wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx_wrapper)
	{
		final PlaylistStatus status = Audio67600_PlaylistManager.readStatus(ctx_wrapper);
		return (status == PlaylistStatus.SAVING 
			 || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	/*
	 * *****************************************************************************************************
	 * Returns the status last persisted to SharedPreferences, or UNKNOWN if none could be read.
	 * *****************************************************************************************************
	 */	
	static PlaylistStatus readStatus(ContextWrapper ctx_wrapper)
	{
		PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN;
		final SharedPreferences specific_prefs = ctx_wrapper.getSharedPreferences( 
			"com.brirotec.touba.Audio67600.PlaylistManager", android.content.Context.MODE_PRIVATE);

		if(specific_prefs != null)
		{
			if(specific_prefs.contains("STATUS")) 
				playlist_status = PlaylistStatus.valueOf(specific_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return playlist_status;
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences 	specific_prefs 	= this.getSharedPreferences(
			"com.brirotec.touba.Audio67600.PlaylistManager", android.content.Context.MODE_PRIVATE);

		if(specific_prefs != null)
		{
			final SharedPreferences.Editor editor = specific_prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				// commit() is synchronous, so a readStatus() made right after this sees the new
				// value; it runs on the worker thread, not the UI thread.
				editor.commit();
			}
		}
	}

	/*
	 * *****************************************************************************************************
	 * Saves the Playlist provided by the caller if the filename is set (non-null and non-empty).
	 * 
	 * This method may broadcast messages on the local broadcaster object that are intercepted 
	 * by the calling Activity or services.
	 * *****************************************************************************************************
	 */	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Both a playlist and a non-empty filename are required; otherwise ERROR_SAVING is
		// broadcast.
		if((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// ============================================================
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		
		// ============================================================
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
	 * *****************************************************************************************************
	 * Loads a Playlist from the given file.  If maxAgeMilliseconds is positive, a Playlist older than 
	 * that (or with a timestamp in the future) is reported as STALE and not returned.
	 * *****************************************************************************************************
	 */	
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// Taken before reading, so the time spent reading does not add to the age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// ============================================================
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// ============================================================
					final long updateAge = now - loader.timestamp;
	
					// ============================================================
					if(maxAgeMilliseconds > 0 && (updateAge < 0 || updateAge > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					
					// ============================================================
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Runs on the main thread before the Intent is queued, so CANCEL acts while the worker thread
	 * is still busy. stopSelf() makes IntentService quit its looper in onDestroy(), dropping
	 * Intents not yet handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// This enables this Service to cancel loading and/or expanding right away.
		if(intent != null && "com.brirotec.touba.Audio67600.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Stays true for the rest of this instance, so later LOAD and EXPAND requests it
			// handles report cancellation.
			cancelled = true;

			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if(expander != null) 
				expander.cancel();

			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

}
