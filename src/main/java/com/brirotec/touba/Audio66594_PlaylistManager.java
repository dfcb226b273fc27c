/*
 * Runs playlist load, expand and save requests as a background IntentService, and reports each
 * result through LocalBroadcastManager broadcasts. Each step is stored as a PlaylistStatus in
 * SharedPreferences, so other components can query progress through the static readStatus and is*
 * helpers without a service instance. A load reads a file through PlaylistLoader and stores the
 * result in the static currentPlaylist. Expand and save both work on currentPlaylist, so a load or
 * setCurrentPlaylist must come first. Cancel intents are caught in onStartCommand on the main
 * thread, which marks the worker's active loader or expander as cancelled.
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

public class Audio66594_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions are this prefix followed by one of the suffixes below, so receivers must
	 * register the joined string, e.g. prefix + "PLAYLIST_LOADED".
	 */
	private static final String BROADCAST_ACTION_PREFIX = "com.brirotec.touba.Audio66594.PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX = "com.brirotec.touba.Audio66594.PlaylistManager.action.";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = "ERROR";
	private static final String EXTRA_PREFIX = "com.brirotec.touba.PlaylistManager.extra.";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age used when a load intent carries no
	 * MAX_AGE_MILLISECS extra.
	 */
	public static final long ONE_DAY = 24L * 60L * 60L * 1000L;
	private static final String LOADING_ACTION = ACTION_PREFIX + "LOAD";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";
	private static final String SAVING_ACTION = ACTION_PREFIX + "SAVE";
	private static final String EXPANDING_ACTION = ACTION_PREFIX + "EXPAND";

	private LocalBroadcastManager broadcaster;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread in
	 * onHandleIntent; volatile makes the write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so onStartCommand and onDestroy on the main thread see the instance the worker
	 * thread last assigned.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status; setStatus keeps both in step, and broadcastError
	 * reads this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared by every caller in the process.
	 */
	private static Playlist currentPlaylist;
	private static final String SHARED_PREFERENCES_NAME = "com.brirotec.touba.Audio66594.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public Audio66594_PlaylistManager()
	{
		super("Audio66594_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept a playlist of any age; the intent still has to be
	 * passed to startService.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOADING_ACTION);
		intent.setClass(context, Audio66594_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails (a failure sets ERROR_LOADING), when the
	 * file is stale, missing or unreadable.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Captured before loading, so age is measured from the start of the request; e.g.
				// timestamp 1,000 and now 90,000,000 give realAge 89,999,000, which exceeds
				// ONE_DAY and yields STALE.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled loader matches neither branch and leaves the status at LOADING,
				// which onHandleIntent then replaces with CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A negative age, from a timestamp later than now, fails the check below
					// unless maxAge is non-positive.
					long realAge = now - loader.timestamp;
					// a non-positive maxAge accepts a playlist of any age
					if (maxAge <= 0 || (realAge >= 0 && realAge <= maxAge))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it has to be caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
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
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Equals the preferences name plus "."; appending "broadcast." gives BROADCAST_ACTION_PREFIX.
	 */
	public static String getPrefix()
	{
		return "com.brirotec.touba.Audio66594.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later expand and save intents operate on, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or a save that throws IOException all end in
	 * ERROR_SAVING plus an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it; onDestroy skips cancelling while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Updates the field first, then persists it, so broadcasts and readStatus agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// this sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is the only cause the receiver gets; filename and playlist id
		// are added only when non-null.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast path uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending load is cancelled unless a save is under way, so a save in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService calls this on one worker thread, handling queued intents one at a time.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOADING_ACTION.equals(action))
			{
				// Stored before the filename is checked, so an invalid request still passes
				// through LOADING.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
				// Falls back to ONE_DAY when the extra is absent; createLoadIntent passes 0
				// instead.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY);
				if (playlistFilename != null && !"".equals(playlistFilename))
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// If the service flag, the loader or the expander shows cancellation, no
					// result is broadcast and the status becomes CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + PLAYLIST_LOADED_BROADCAST_ACTION);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// Returning here skips the error broadcast that follows the outer
							// branches.
							return;
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
							broadcaster.sendBroadcast(broadcastIntent);
							return;
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Reached after a cancellation or a null or empty filename; the status extra tells
				// these cases apart.
				broadcastError(playlistFilename, null);
			}
			else if (EXPANDING_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This local shadows the static field and holds the playlist that was current when
				// the request started.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					// An absent extra yields 0, and getStringArray below needs a valid array id,
					// so callers must supply all four.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
					// False when the filename is empty or the flag is absent; a null filename
					// passes here, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander gets the current playlist's id and folder, and the
							// author, category, description and artwork are copied over so the
							// expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified first, then the static playlist is replaced and
						// PLAYLIST_EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PREFIX + PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio66594_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, moving the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, playlistFilename);
						}
					}
					else
					{
						// Reached when getResources returned null or building produced no
						// playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVING_ACTION.equals(action))
			{
				// savePlaylist sets SAVING again, but only when its checks pass.
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(getCurrentPlaylist(), playlistFilename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread while the worker may still be handling an earlier intent, so
		// cancellation takes effect at once instead of waiting in the queue; super still queues
		// the CANCEL intent, and onHandleIntent ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				// The loader is cancelled by setting its state directly, the expander through
				// cancel().
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
