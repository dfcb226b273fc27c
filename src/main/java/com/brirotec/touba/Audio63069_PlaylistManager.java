/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome with a local broadcast. Every status
 * change goes both into a volatile field and into shared preferences, so other components can poll
 * it through readStatus and the isLoading, isExpanding and isSaving helpers. The static
 * currentPlaylist is shared by all instances: a successful load or expand replaces it, and expand
 * and save both start from it. Cancel intents are caught in onStartCommand on the main thread,
 * ahead of the queue, so that a job already running can notice them.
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

public class Audio63069_PlaylistManager extends IntentService
{
	// Actions
	public final static String ACTION_BASE = "com.brirotec.touba.Audio63069.PlaylistManager.action.";
	/**
	 * Reads the playlist file named in EXTRA_FILENAME and accepts it only if it is no older than
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public final static String ACTION_LOAD = ACTION_BASE + "LOAD";
	/**
	 * Builds a new playlist from currentPlaylist plus four string-array resources whose ids come
	 * in the *_RES_ID extras, and saves it if asked.
	 */
	public final static String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public final static String ACTION_SAVE = ACTION_BASE + "SAVE";
	/**
	 * Acted on in onStartCommand; onHandleIntent ignores it.
	 */
	public final static String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	// Broadcast events
	public final static String BROADCAST_BASE = "com.brirotec.touba.Audio63069.PlaylistManager.broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS with the reason, such as NOT_FOUND or STALE, plus EXTRA_FILENAME.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS, plus the file name or playlist id when the failing job knows it.
	 */
	public final static String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	// Extras
	public final static String EXTRA_BASE = "com.brirotec.touba.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	/**
	 * A value of zero or less turns the age check off.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	// Preferences
	public final static String PREFS_BASE = "com.brirotec.touba.Audio63069.PlaylistManager";
	/**
	 * Key in the PREFS_BASE preferences file that holds the status as an enum name.
	 */
	public final static String PREFS_STATUS = "STATUS";

	/**
	 * Held in a field so the main thread can reach it from onStartCommand and onDestroy while the
	 * worker thread uses it; a save also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Written on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	// Latest playlist
	private static Playlist currentPlaylist = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcaster;

	public Audio63069_PlaylistManager()
	{
		// The name passed to super names the worker thread.
		super("Audio63069_PlaylistManager");
	}

	// Static intent builders
	static Intent createLoadIntent(Context ctx, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio63069_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 accepts a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needs a Context, so it can only be made once the service exists; every broadcast below
		// uses it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader field holds the saver, so only a load is cancelled here.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Handled here because IntentService runs queued intents in order, so onHandleIntent
			// would see the cancel only after the running job had finished.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued, and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String taskId;
		Playlist playlist = null;
		Intent responseIntent;

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the read so isLoading reports true while it runs.
				setStatus(PlaylistStatus.LOADING);

				taskId = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (taskId != null && !"".equals(taskId))
				{
					playlist = loadPlaylist(taskId, maxAgeMillis);
					// A cancel from any source outweighs a successful load, and the loaded
					// playlist is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(taskId, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							responseIntent = new Intent();
							responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load that was not
							// cancelled.
							currentPlaylist = playlist;
							responseIntent.putExtra(EXTRA_FILENAME, taskId);
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(responseIntent);
						}
					}
					else
					{
						// The status left by loadPlaylist is NOT_FOUND, STALE or ERROR_LOADING, or
						// LOADING after a cancelled read.
						responseIntent = new Intent();
						responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						responseIntent.putExtra(EXTRA_STATUS, this.status.name());
						responseIntent.putExtra(EXTRA_FILENAME, taskId);
						localBroadcaster.sendBroadcast(responseIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(taskId, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot, because setCurrentPlaylist may replace the static field
				// from elsewhere.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;

				if (oldPlaylist != null)
				{
					taskId = oldPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFile = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off; a null name with the flag set still reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resource work, so a cancel that came earlier aborts at
					// once.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field so a cancel can reach it; the old playlist's
							// metadata is copied over.
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author =
										oldPlaylist.author;
								expander.url =
										oldPlaylist.url;
								expander.description =
										oldPlaylist.description;
								expander.artwork =
										oldPlaylist.artwork;

								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion outweighs any result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, taskId);
					}
					else
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out and before
							// currentPlaylist is replaced.
							AudioService.onPlaylistExpanded(newPlaylist);

							// Broadcast expanded playlist
							if (newPlaylist != null)
							{
								responseIntent = new Intent();
								responseIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								localBroadcaster.sendBroadcast(responseIntent);
							}

							// Save playlist if requested, but do it
							// synchronously - blocking here
							if (saveAfterExpanding)
							{
								// Runs on this same worker thread, so the status moves EXPANDED,
								// SAVING, then SAVED or ERROR_SAVING, and SAVED is broadcast after
								// EXPANDED.
								savePlaylist(newPlaylist, saveFile);
							}
						}
						else
						{
							// Reached when getResources returned null or the expander built
							// nothing.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, taskId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no current playlist, so no id can go in the error broadcast.
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null currentPlaylist or a missing file name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a loader that writes it out. Success sets SAVED and broadcasts the
	 * file name. Bad input or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist newPlaylist, String saveFile)
	{
		if (newPlaylist != null && saveFile != null && !"".equals(saveFile))
		{
			// Set again because the expand path enters here while the status is still EXPANDED.
			setStatus(PlaylistStatus.SAVING);

			loader =
					new Playlist.PlaylistLoader(newPlaylist);
			if (loader != null)
			{
				try
				{
					loader.save(this, saveFile);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(saveFile);
					// The return skips the error reporting below.
					return;
				}
				catch (IOException ie)
				{
					ie.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(saveFile, null);
	}

	// Loads the playlist from the given file
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns a playlist only for a load that did not fail, was not cancelled and is fresh
		// enough; the status it leaves is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays
		// LOADING after a cancelled read.
		Playlist playlist = null;
		loader =
				new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time the read takes does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read that throws nothing returns null and leaves the status at
				// LOADING; a failed one returns null with ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// Example: with a max of 86400000 and a timestamp 90000000 ms before now, age
					// exceeds the max and the result is STALE; a timestamp in the future gives a
					// negative age, which is also STALE unless the check is off.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist on the worker thread, before the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// Loaded playlist is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				// Swallow
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * commit() writes to disk before returning, so the stored status is current by the time the
	 * broadcast that follows is received.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		saveStatusPref(PREFS_STATUS, newStatus);
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(responseIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name; readStatus turns it back with valueOf.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers set the status before sending.
		responseIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(responseIntent);
	}

	// Public access to prefs base
	public static String getPrefix()
	{
		// The preferences name with a trailing dot added.
		return PREFS_BASE + ".";
	}

	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		// UNKNOWN is returned when no status has been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_BASE, Context.MODE_PRIVATE);
		// Cannot be null, but just in case
		if (prefs != null)
		{
			String statusName = PlaylistStatus.UNKNOWN.name();

			// Check if status was saved
			if (prefs.contains(PREFS_STATUS))
			{
				statusName = prefs.getString(PREFS_STATUS, statusName);
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading, and isSaving counts it too, so during an expand both
		// helpers return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the playlist that the next expand or save starts from.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
