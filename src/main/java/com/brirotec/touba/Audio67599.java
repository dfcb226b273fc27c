/*
 * Shows one fixed audio playlist as a list with a control bar, and drives playback, downloading
 * and sound-setting through separate services. onStart binds AudioService and AudioCacheService
 * and registers local receivers for playback, ringtone and playlist-manager broadcasts; onStop
 * saves, cancels, unbinds and unregisters them again. The playlist is either built directly from
 * resource arrays or loaded and expanded by Audio67599_PlaylistManager, whose broadcasts install
 * it here, pass it to the service and refresh the list. A background PlaylistCacheTask reconciles
 * each track's cache entry with the files on disk and the player's state, while shuffle and repeat
 * modes persist in shared preferences.
 */
package com.brirotec.touba;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click, item-click and context-menu listener for its own control bar and for
 * the PlaylistAdapter rows, so onClick, onItemClick and onCreateItemContextMenu receive events
 * from both sources.
 */
public class Audio67599 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, 
	PlaylistAdapter.ItemClickListener
{
	/**
	 * Background pass over the playlist that corrects each track's cache entry. A downloaded flag
	 * is kept only while caching is enabled and the file exists, queued entries may start
	 * downloading, and playing indicators are moved onto the service's current track.
	 * doInBackground returns whether any entry changed, so onPostExecute refreshes the adapter
	 * once for the whole pass instead of once per entry. syncCache cancels any earlier run before
	 * starting a new one.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; every value the pass reads, including playlist, service
		 * and cacheService, is reached through this reference.
		 */
		Audio67599 activity;
		
		@Override
		protected final Object doInBackground(Object... aParams)
		{
			// Only the null check below uses this snapshot; the loops read activity.playlist again
			// on each access.
			Playlist currentPlaylist = activity.playlist;
			boolean aChanged = false;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				// With caching disabled requireLocalFile is false, so every isCached test below
				// fails and each downloaded entry is demoted.
				final boolean requireLocalFile = CacheSettings.isCacheEnabled();
				final boolean autoCacheAndPlay = CacheSettings.isAutoDownloadEnabled();
				
				// With a bound playback service the pass also resets stale playing indicators and
				// marks the current track; without one it only reconciles the downloaded flags.
				if (activity.service != null)
				{
					final boolean myPlaylistPlaying = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() takes the place
					// of the current item, so isSameAs gets a non-null argument for every track.
					final AudioItem playingItem = myPlaylistPlaying ? activity.service.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					int item = 0;
					
					// isCancelled is checked before each track, so a cancel from syncCache or
					// onStop ends the pass at the next item.
					while (item < count && !isCancelled())
					{
						AudioItem aLink = activity.playlist.getItem(item);
						String url;
						
						if (aLink != null)
						{
							url = aLink.uri;
							
							final boolean audioPlaying = aLink.isSameAs(playingItem);
							
							// if this stream is in the cache
							if (activity.cacheService.hasCacheEntry(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// Example: caching is turned off and an entry is downloaded with
								// its file still present; isCached is false, setDownloaded(url,
								// false) runs and the adapter is refreshed once the pass finishes.
								if (cacheItem.downloaded)
								{
									// Mark as uncached unless caching is enabled and the local file exists
									boolean isCached = requireLocalFile &&
										activity.isCachedFileAvailable(cacheItem.fileName);

									if (!isCached)
									{
										activity.cacheService.setDownloaded(url, false);
										aChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If caching is enabled and the local file exists, mark as cached, otherwise as uncached
									boolean isCached = requireLocalFile &&
										activity.isCachedFileAvailable(cacheItem.fileName);

									// An entry in state DOWNLOADED without the downloaded flag is
									// resolved either way, to downloaded or to NONE, and always
									// counts as a change.
									if (isCached)
									{
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									
									aChanged = true;
								}
								
								// state comes from the cacheItem fetched before the updates above.
								final CacheItem.CacheState state = cacheItem.state;

								// Only downloadable, non-live tracks are fetched; a queued live
								// stream stays queued.
								if (autoCacheAndPlay && state == CacheItem.CacheState.QUEUED)
								{
									// If "autoCacheAndPlay" is on and the file is in a QUEUED state, start downloading it
									if (aLink.isDownloadable() && !aLink.type.isLiveStream())
									{
										activity.cacheService.downloadFile(aLink.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING indicator left on a track that is not
									// the service's current one, or on a playlist the service is
									// not playing, becomes STOPPED.
									if (!myPlaylistPlaying || !audioPlaying)
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										aChanged = true;
									}
								}
							}
							
							// If this is the current track and it's playing or paused
							if (myPlaylistPlaying && audioPlaying)
							{
								// Update the cache item indicator
								if (activity.service.isPlaying())
								{
									// This block runs whether or not the url had a cache entry, so
									// the current track gets a STREAMING, PLAYING or PAUSED state
									// even before anything was cached for it; a stopped service
									// sets nothing here.
									activity.cacheService.setStatus(url, activity.service.isStreaming() ?
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									aChanged = true;
								}
								else if (activity.service.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									aChanged = true;
								}
							}
						}

						item++;
					}
				}
				else
				{
					// Same downloaded-flag reconciliation as the service branch, without the
					// playback-state handling that needs the service.
					final int count = activity.playlist.size();

					for (int item = 0; item < count && !isCancelled(); item++)
					{
						AudioItem aLink = activity.playlist.getItem(item);
						
						if (aLink != null)
						{
							String url = aLink.uri;	
							
							// if this stream is in the cache
							if (activity.cacheService.hasCacheEntry(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.downloaded)
								{
									// Leave as cached only if caching is enabled and the local file exists
									boolean isCached = requireLocalFile &&
										activity.isCachedFileAvailable(cacheItem.fileName);

									if (!isCached)
									{
										activity.cacheService.setDownloaded(url, false);
										aChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// If caching is enabled and the local file exists, mark as cached, otherwise as uncached
									boolean isCached = requireLocalFile &&
										activity.isCachedFileAvailable(cacheItem.fileName);

									if (isCached)
									{
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									
									aChanged = true;
								}
							}
						}
					}
				}
			}
			
			// Boxed so onPostExecute can read it back from its Object parameter.
			return Boolean.valueOf(aChanged);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean aChanged = (Boolean)result;

			// Runs on the UI thread; a cancelled pass, or one that changed nothing, leaves the
			// list untouched.
			if (!isCancelled() && aChanged.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns AudioService broadcasts into updates of the control bar, the title text and the list
	 * rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			String aStr;

			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// another screen's playback never changes these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			// If the state changed
			if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
			{
				aStr = intent.getStringExtra("com.brirotec.touba.extra.STATE");
				intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				// The STATE extra must be an exact PlaybackState constant name; Enum.valueOf
				// throws for any other string and for null.
				AudioService.PlaybackState aState = AudioService.PlaybackState.valueOf(aStr);

				switch (aState)
				{
					// updateControls also posts the once-a-second progressUpdater, and
					// startTitleBlink ends any paused blinking and leaves the time visible.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;

					case Paused:
						// Paused is the only state that starts the elapsed-time blink; Playing,
						// Stopped and Preparing each stop it through startTitleBlink.
						updatePlayPauseButtons(false);
						if (blinkTask != null) blinkTask.start();
						break;

					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						// On stop a track title or error message is cleared, while the no-track
						// text is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Preparing:
						// Preparing shows the service's now-playing text and the pause button at
						// once and resets the position to 0:00, before any duration is known.
						if (service != null) setTrackTitle(service.getNowPlayingText());
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					default:
						break;
				}

				// Rows show per-track playback state, so every state change redraws the list;
				// recyclerView is expected to be set by onCreate.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
			// If the service position changed
			else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same unit as the seek bar's max, which updateControls
					// takes from service.getDuration, and TimeFormatter turns it into the
					// elapsed-time text.
					final int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			// If the Now Playing text changed
			else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");

				// A missing or empty text shows the no-track string. Example: the service is
				// stopped and the title shows an error; a new non-empty now-playing text then
				// becomes an empty title instead.
				if (trackTitle != null && trackTitle.length() != 0)
				{
					// If service is stopped and a status is already shown, show nothing (useless and distracting)
					if (service != null && service.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackTitle = "";
					}
				}
				else
				{
					trackTitle = getString(R.string.no_track);
				}

				setTrackTitle(trackTitle);
			}
			// If the track changed
			else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			// If an error happened
			else if ("com.brirotec.touba.broadcast.ERROR".equals(action))
			{
				final String error = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");

				// Errors take the title slot; a broadcast without a message leaves the title as it
				// was.
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reports the outcome of SetRingtoneService with a toast naming the sound type.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// A missing type extra defaults to 1, which is RingtoneManager.TYPE_RINGTONE;
			// getSoundTypeName throws for any value other than the ringtone, notification and
			// alarm types.
			int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);

			if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				showToast(getString(R.string.sound_set, getSoundTypeName(type)));
			}
			else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action))
			{
				showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
			}
		}
	}

	/**
	 * Installs playlists delivered by Audio67599_PlaylistManager, turns a failed load into an
	 * expansion and stops the refresh spinner when expansion ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			String aStr;

			// alreadyPlaying is computed before the playlist field is replaced, so it compares the
			// service with the old playlist: true when the service has no playlist or holds the
			// same one.
			if ("com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Copy the new playlist to the service unless the service is playing a different playlist
				final boolean alreadyPlaying = service != null &&
					(service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));

				// Modes are read before the swap, so the saved or current choices are applied to
				// the incoming playlist instead of whatever it was stored with.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist source = Audio67599_PlaylistManager.getCurrentPlaylist();

				if (source != null)
				{
					playlist = source;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current index and playback state
					// onto the new playlist and hands it to the service when the service holds
					// this playlist.
					syncServicePlaylist(playlist);
					
					refreshList();
					updateModeIcons();
					// Writes the loaded playlist back through the manager with the modes just
					// applied.
					savePlaylist();

					if (alreadyPlaying)
					{
						service.setPlaylist(playlist);
						// startPosition is reset whenever the service receives a playlist from this
						// screen.
						service.startPosition = 0;
					}

					// updateControls shows the no-track state unless the service now holds this
					// playlist.
					updateControls();

					// As on service connect, a paused service makes the time blink.
					if (service != null && isPlayingThisPlaylist())
					{
						if (service.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTask != null) blinkTask.start();
						}
					}
				}
			}
			else if ("com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Since we don't have a saved playlist, expand the default one
				expandPlaylist();
			}
			else if ("com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Copy the new playlist to the service unless the service is playing a different playlist
				final boolean alreadyPlaying = service != null &&
					(service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));

				// Same installation as PLAYLIST_LOADED, except that nothing is saved here, since
				// expandPlaylist asks the manager to save after expanding, and the controls are
				// not redrawn.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist source = Audio67599_PlaylistManager.getCurrentPlaylist();

				if (source != null)
				{
					playlist = source;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					refreshList();
					updateModeIcons();

					if (alreadyPlaying)
					{
						service.setPlaylist(playlist);
						service.startPosition = 0;
					}
				}

				// Stop the refresh animation
				stopRefreshAnimation();
			}
			else if ("com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brirotec.touba.Audio67599.PlaylistManager.broadcast.ERROR".equals(action))
			{
				aStr = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");

				if (aStr != null)
				{
					// The STATUS extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING changes anything, by stopping the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(aStr);

					switch (status)
					{
						case ERROR_EXPANDING:
							// Unable to expand playlist - stop refresh from running indefinitely
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private static boolean firstRun = true;

	/**
	 * Static, so one AdGate is shared by every instance of this activity.
	 */
	private static AdGate adHelper = new AdGate();

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * bindRequested is set as soon as bindService is called and serviceBound only when the
	 * connection arrives; together they keep onStart from binding a second time while a bind is
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set by serviceConnection and cleared in onDestroy; nearly every method checks it for null
	 * because binding is asynchronous.
	 */
	private AudioService service;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaybackTimer cacheMonitor;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	boolean retainedInstance;

	/**
	 * Text shown by the track info dialog, id 2; onPrepareDialog renders these fields, and
	 * onSaveInstanceState with onCreate carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is shown; the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * The running metadata fetch; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate marks a fetch that
	 * was under way, which sets the playlist load's max age to 0.
	 */
	AudioItem pendingItem;
	/**
	 * URL of the last live stream whose metadata fetch reported error code -3 or -1; isNewBadHtml
	 * then skips another fetch for that same URL, and the value is saved across recreation.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private int color;
	/**
	 * Replaced by applyThemeColors; this initial value remains only when that method gets -1 and
	 * no toolbar theme attribute resolves.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	private View trackInfoView;

	private PlaylistCacheTask playlistCacheTask;

	int requestedTrack = -1;
	/**
	 * -1 means no sound-setting request is waiting; the pair holds the request type, 1 ringtone, 2
	 * notification or 3 alarm, and the track index while the user passes through permission
	 * prompts.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast is reused, so each new message replaces the text of the one already on screen.
	 */
	private Toast toast = null;
	/**
	 * Mirrors the title text; several checks compare it with the no-track string to decide whether
	 * a new now-playing text may replace it.
	 */
	private String statusText;
	protected LinearLayoutManager layoutManager;
	/**
	 * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts it once the refresh item has been found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept; it is set true only for an expandable playlist.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track resources describe a playlist the manager must expand; it chooses
	 * between manager loading and a preset list, and whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;

	// Booleans for visibility of controls
	private boolean canRingtone = true;
	/**
	 * Like canRingtone above, these flags gate both which context menu entries are added and
	 * whether the selected action is carried out.
	 */
	private boolean canNotification = true;
	private boolean canAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each blink tick; the time view is hidden when it was false and shown when it was
	 * true.
	 */
	private boolean seekBlink = false;

	// Other members
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start so
	 * recreation does not replay it; -1 means none, and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Adopts the bound AudioService, reconciles its playlist with this one and starts any
	 * requested auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Bind AudioService and update controls
		@Override
		public final void onServiceConnected(ComponentName name, IBinder ibinder)
		{
			service = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
			serviceBound = true;

			// Redraws the controls against whichever playlist the service already holds, before
			// the playlist reconciliation below.
			updateControls();

			if (service != null && isPlayingThisPlaylist())
			{
				// A paused service makes the time blink once the paused state is known
				if (service.getState() ==
					AudioService.PlaybackState.Paused)
				{
					if (blinkTask != null)
						blinkTask.start();
				}
			}

			if (playlist != null && service != null)
			{
				final Playlist aServiceList = service.getPlaylist();

				// Three outcomes: the service holds this playlist, so its copy with index and
				// state is adopted; it holds a different non-empty playlist, which is left alone;
				// or it holds none or an empty one, so this playlist is handed over without
				// auto-play.
				if (aServiceList != null && aServiceList.size() != 0)
				{
					// If the service is playing this activity's playlist, use the service's copy
					if (playlist.isSamePlaylist(aServiceList))
					{
						// The field now refers to the playlist returned by the service, and the
						// adapter is pointed at it below, so list highlighting follows the
						// service's index.
						playlist = aServiceList;

						service.startPosition = 0;
						service.setAutoPlay(false);

						// Show the service playlist in the list
						PlaylistAdapter items = (PlaylistAdapter)recyclerView.getAdapter();

						if (items != null)
						{
							items.setPlaylist(aServiceList);
						}
					}
				}
				else
				{
					// Copy to service but don't start playing
					service.setPlaylist(playlist);
					service.startPosition = 0;
					service.setAutoPlay(false);
				}

				// If auto-play is desired for this activity
				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack takes precedence over autoPlayPending; each starts at most
					// once because both are cleared after use.
					playTrack(autoPlayTrack);

					// Never start this one again
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);

					// Don't start this one again
					autoPlayPending = false;
				}
			}

			// Show the saved shuffle and repeat modes
			updateModeIcons();
		}

		// Unbind Audio service
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the service field keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Adopts the bound AudioCacheService and starts a cache reconciliation pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;

			// The cache file is selected and this screen's file prefetched before syncCache starts
			// the pass that queries entries.
			cacheService.selectFile("audio_cache.dat");
			cacheService.prefetch("Audio67599_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	// Toggles the visibility of the current time text
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		// Each BlinkTimer tick flips the elapsed-time view; starting from seekBlink false, the
		// first tick hides it and the next shows it. startTitleBlink stops the timer and leaves
		// the view visible.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(seekBlink ? View.VISIBLE : View.INVISIBLE);
				seekBlink = !seekBlink;
			}
		}
	});

////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void startRefreshAnimation()
	{
		// Swaps the refresh item's action view for the progress layout; when the options menu has
		// not been created yet, the request is deferred through progressWhenReady.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private void stopRefreshAnimation()
	{
		// progressWhenReady is cleared even without a menu item, so a deferred start is dropped as
		// well.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressWhenReady = false;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	// Progress/seek bar updater
	// Refreshes the progress bar and elapsed time, and re-posts itself every second while playing
	private Runnable progressUpdater = new Runnable()
	{
		// Re-posts itself after 1000 ms only while service.isPlaying is true, so updates stop on
		// pause or stop until updateControls posts it again.
		@Override
		public void run()
		{
			if (service == null)
				return;

			if (seekBar == null)
				return;

			final int progress = service.getPosition();

			// -1 means no position is known; the SeekBar clamps the -1 progress into its range, 0,
			// and the time shows 0:00.
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
			else
			{
				seekBar.setProgress(progress);
				setCurrentTime("0:00");
			}

			if (service.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

////////////////////////////////////////////////////////////////////////////////////////////////////

	private void applyThemeColors(int color)
	{
		// Get accent color
		if (color == -1)
		{
			// The accent color colors play, pause, prev, next, the title and both times; -1 means
			// no explicit color, and the accent is then the text color of the themed toolbar
			// context when that theme attribute resolves.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			accentColor = color;
		}

		// Get icon color
		iconColor = accentColor;
		// iconColor colors the shuffle and repeat indicators in their inactive state; it starts as
		// the accent and becomes the toolbar theme's secondary text color, computed with the
		// accent passed in, when the theme resolves.
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
				accentColor);
		}

		// Apply colors to controls
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView) findViewById(R.id.pause);
		if (play != null)
		{
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause replaces play only when isPlaying is true and the service holds this playlist.
		// Example: another screen's playlist is playing, so isPlaying true still shows the play
		// button here.
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// SHUFFLE only recolors with the accent and keeps the drawable already set; SEQUENTIAL and
		// any other mode reset the drawable and use iconColor.
		ImageButton aButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (aButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					aButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					aButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					aButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					aButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					aButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
		}
	}

///////////////////////////////////////////////////////////////////////////

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Set the mode on the playlist manager's copy if loaded
		if (playlist != null)
		{
			// Applies the mode to this playlist and to the service's copy, refreshes the icon,
			// persists PLAYLIST_MODE and shows the message when one is given; SHUFFLE reorders the
			// local playlist at once.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Set the mode on the service's copy of the playlist, if playling currently
		Playlist aPlaylist = null;
		if (service != null)
		{
			aPlaylist = service.getPlaylist();
		}
		if (aPlaylist != null)
		{
			aPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service copy is reshuffled only when there is no local playlist or its order
				// differs from the local one, so a copy already in the local order keeps that
				// order.
				if (playlist == null ||
					!aPlaylist.hasSameOrder(playlist))
				{
					aPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save shuffle mode
		SharedPreferences aPrefs = getPrefs();
		if (aPrefs != null)
		{
			SharedPreferences.Editor aVal = aPrefs.edit();

			if (aVal != null)
			{
				aVal.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference before returning, and getShuffleMode reads this key
				// on every call.
				aVal.commit();
			}
		}

		// Show toast information message
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

///////////////////////////////////////////////////////////////////////////

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// OFF and unknown modes show the plain repeat icon in iconColor; ONE_TRACK shows the
		// repeat-one icon and ALL_TRACKS the plain icon, both in the accent color.
		ImageView aButton = (ImageView)findViewById(R.id.indicator_repeat);

		if (aButton != null)
		{
			switch (mode)
			{
				case OFF:
				{
					aButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					aButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					aButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					aButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					aButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					aButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					aButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					aButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					aButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
		}
	}

///////////////////////////////////////////////////////////////////////////

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Set the mode on the service's copy of the playlist, if playling currently
		if (service != null)
		{
			// Applies the mode to the service and to the local playlist, refreshes the icon,
			// persists REPEAT_MODE and shows the message when one is given.
			service.setRepeatMode(mode);
		}

		// If loading, set the repeat mode in the activity's playlist
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save repeat mode
		SharedPreferences aPrefs = getPrefs();
		if (aPrefs != null)
		{
			SharedPreferences.Editor aVal = aPrefs.edit();

			if (aVal != null)
			{
				aVal.putString("REPEAT_MODE", mode.name());
				aVal.commit();
			}
		}

		// Show toast information message
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

///////////////////////////////////////////////////////////////////////////

	private void updateModeIcons()
	{
		// Both getters prefer the saved preferences, so the icons show the persisted modes even
		// before any playlist exists.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view is found, so later no-track checks see the
		// latest text.
		statusText = title;

		// The view is looked up lazily; onStop and playTrack null the field so it is found again
		// afterwards.
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

////////////////////////////////////////////////////////////////////////////////////////////////////

	private void startTitleBlink()
	{
		// Ends the paused-time blinking once setCurrentTime has found the time view, and leaves
		// the view shown.
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An action bar color of -1 leaves the control bar background unchanged; statusBarColor
	 * becomes the accent, with -1 meaning it is derived from the theme.
	 */
	@Override
	protected final void applyColors(int actionBarColor, int statusBarColor)
	{
		if (actionBarColor != -1)
		{
			color = actionBarColor;

			LinearLayout aLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (aLayout != null)
			{
				aLayout.setBackgroundColor(color);
			}
		}

		applyThemeColors(statusBarColor);
	}

	/**
	 * Builds the long-press menu for one row. Group ids select the action and the item id carries
	 * the row position, which onContextItemSelected reads back: 6 info, 11 download and play, 12
	 * download, 13 cancel, 14 play cached, 15 stream, 16 pause, 17 stop, 18 rewind, 19 delete, 1
	 * to 3 sound settings, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				// Cache entries follow the item's copy: play or delete it, cancel it while it
				// downloads, otherwise stream or download it.
				if (cacheService != null && track.isDownloadable() && !track.type.isLiveStream())
				{
					// Cache entries are offered only while the cache service is bound and only for
					// downloadable non-live tracks; a downloaded copy offers play and delete, an
					// active or queued download offers stream and cancel, and anything else offers
					// stream and the two download choices.
					CacheItem cacheItem = cacheService.getItem(track.uri);
					if (cacheItem.downloaded)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_play);
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					}
					else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					else
					{
						menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
					// Pause and stop appear only on the service's current track of this playlist,
					// and pause only while it plays.
					if (service != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						if (service.isPlaying())
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					// Rewind is added for every cacheable track, not only the current one, since
					// it also resets the cache's saved progress.
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs hasTelephony, which treats a device without a
			// TelephonyManager as having telephony.
			if (canRingtone && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canNotification)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canAlarm)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio67599_activity_title);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio67599_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return (adHelper.isAllowed(this, "none"));
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request 50 returns from the system write-settings screen opened by
	 * requestSettingsPermission. The result code is not used; canWriteSettings checks the
	 * permission itself, and on success the waiting request moves on to the storage permission
	 * step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					{
						checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}

			default:
			{
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Call default behavior
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons; each playback command is sent as an intent to the bound
	 * service's own class with the action that service reports.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		Intent aSvc;
		
		switch (view.getId())
		{
			case R.id.play:
			{
				// Play hands the whole local playlist to the service and starts its current index,
				// or 0 when there is no playlist; nothing happens while the service is unbound.
				if (service != null)
				{
					service.setPlaylist(playlist);
					service.startPosition = 0;
					aSvc = new Intent(service.getPlayAction(), null, this,
						service.getClass());
					aSvc.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					aSvc.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
					startService(aSvc);

					getEventName();
					getString(R.string.Audio67599_activity_title);
				}
				break;
			}

			case R.id.pause:
			{
				if (service != null)
				{
					aSvc = new Intent(service.getPauseAction(), null, this,
						service.getClass());
					startService(aSvc);
				}
				break;
			}

			case R.id.stop:
			{
				if (service != null)
				{
					aSvc = new Intent(service.getStopAction(), null, this,
						service.getClass());
					startService(aSvc);
				}
				break;
			}

			case R.id.prev:
			{
				// When the service holds this playlist the service moves; otherwise only the local
				// current index moves and the list redraws to show it.
				if (isPlayingThisPlaylist())
				{
					aSvc = new Intent(service.getPrevAction(), null, this,
						service.getClass());
					startService(aSvc);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				break;
			}

			case R.id.next:
			{
				if (isPlayingThisPlaylist())
				{
					aSvc = new Intent(service.getNextAction(), null, this,
						service.getClass());
					startService(aSvc);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				break;
			}

			case R.id.indicator_shuffle:
			{
				final Playlist.ShuffleMode aMode = getShuffleMode();

				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				switch (aMode)
				{
					case SEQUENTIAL:
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
						break;
					}

					default:
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
						break;
					}
				}
				break;
			}

			case R.id.indicator_repeat:
			{
				final Playlist.RepeatMode aMode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (aMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Decodes the menus built in onCreateItemContextMenu: the item id is the row position and the
	 * group id selects the action; -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int pos = item.getItemId();

		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}

		// If this is the trackinfo, get item first, then show busy diaog and get track info
		if (item.getGroupId() == 6)
		{
			AudioItem track = null;

			// Get list item
			if (playlist != null)
			{
				track = playlist.getItem(pos);

				if (track != null)
				{
					// The fetch itself starts in onPrepareDialog for dialog 3, which reads
					// pendingItem.
					pendingItem = track;
					showDialog(3);
				}
			}
		}
		else
		{
			Intent aIntent = null;

			switch (item.getGroupId())
			{
				case 1:		// Ringtone
				{
					if (canRingtone)
					{
						// Setting a sound needs the write-settings permission first and then
						// storage permission; each step records the type and position so the chain
						// can resume after a prompt.
						if (canWriteSettings())
						{
							checkStoragePermission(1, pos);
						}
						else
						{
							requestSettingsPermission(1, pos);
						}
					}
					break;
				}

				case 2:		// Notification sound
				{
					if (canNotification)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(2, pos);
						}
						else
						{
							requestSettingsPermission(2, pos);
						}
					}
					break;
				}

				case 3:		// Alarm sound
				{
					if (canAlarm)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(3, pos);
						}
						else
						{
							requestSettingsPermission(3, pos);
						}
					}
					break;
				}

				case 4:		// Share
				{
					if (canShare)
					{
						if (playlist != null)
						{
							AudioItem aTrack = playlist.getItem(pos);
							if (aTrack != null)
							{
								String aLabel = buildTrackLabel(aTrack);
								if (aLabel.length() == 0)
								{
									aLabel = getString(R.string.listening_to,
										StationNames.getName(this, requestedTrack));
								}

								aIntent = new Intent(android.content.Intent.ACTION_SEND);
								aIntent.setType("text/plain");
								aIntent.putExtra(android.content.Intent.EXTRA_TEXT, aLabel);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}

						if (aIntent != null)
						{
							startActivity(aIntent);
						}
					}
					break;
				}

				// Download and play: the play command is wrapped in a PendingIntent that the cache
				// service receives with the download request.
				case 11:	// Download and play
				{
					AudioItem aTrack = null;

					// Get list item
					if (playlist != null)
					{
						aTrack = playlist.getItem(pos);

						if (aTrack != null && aTrack.isDownloadable() && !aTrack.type.isLiveStream())
						{
							// PendingIntents with equal intents and the same request code resolve
							// to one object, and with flags 0 the first extras stay; a fresh
							// IdGenerator value per download keeps each download's extras
							// separate.
							int aId = IdGenerator.next();

							// Place command to start playing after download
							Playlist aPlaylist = playlist;

							final String aTitle = aTrack.title;

							Intent aAutoPlayIntent = new Intent("com.brirotec.touba.audio.action.PLAY",
								null, this, AudioService.class);

							aAutoPlayIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", pos);
							aAutoPlayIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

							if (aPlaylist != null)
							{
								aAutoPlayIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", aPlaylist.id);
							}
							aAutoPlayIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
								Audio67599_PlaylistManager.getPrefix());

							// Set the track's title in case the start intent doesn't match
							if (aTitle != null && !aTitle.isEmpty())
							{
								aAutoPlayIntent.putExtra("com.brirotec.touba.extra.TITLE", aTitle);
							}

							// Create playlist load intent and save it with the play intent
							Intent aPlaylistIntent = Audio67599_PlaylistManager.createLoadIntent(this,
								"Audio67599_playlist.json");
							// The saved playlist's load intent is attached as its own
							// PendingIntent, with another fresh request code, next to the playlist
							// id and manager prefix.
							aAutoPlayIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), aPlaylistIntent, 0));

							// Save the play intent
							PendingIntent aAutoPlayPending = PendingIntent.getService(this, 
								aId, aAutoPlayIntent, 0);

							if (aAutoPlayPending != null)
							{
								// A bound cache service downloads directly; otherwise the same
								// request goes to AudioCacheService as a DOWNLOAD intent carrying
								// the autoplay PendingIntent.
								if (cacheService != null)
								{
									// Start download immediately
									cacheService.download(aTrack.uri, false, true,
										aAutoPlayPending);
								}
								else
								{
									aIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

									aIntent.putExtra("com.brirotec.touba.extra.FROM_URI",
										aTrack.uri);
									aIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
									aIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT",
										aAutoPlayPending);

									// Download it
									startService(aIntent);
								}

								getEventName();
								getString(R.string.Audio67599_activity_title);
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12:	// Cache
				{
					AudioItem aTrack = null;

					// Get list item
					if (playlist != null)
					{
						aTrack = playlist.getItem(pos);

						if (aTrack != null && aTrack.isDownloadable() && !aTrack.type.isLiveStream())
						{
							if (cacheService != null)
							{
								// Start the download immediately
								cacheService.downloadFile(aTrack.uri);
							}
							else
							{
								aIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

								aIntent.putExtra("com.brirotec.touba.extra.FROM_URI", aTrack.uri);
								aIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
								
								// Download the playlist item
								startService(aIntent);
							}
						}
					}
					break;
				}

				case 13:	// Cancel cache
				{
					AudioItem aTrack = null;

					// Get list item
					if (playlist != null && cacheService != null)
					{
						aTrack = playlist.getItem(pos);

						if (aTrack != null)
						{
							cacheService.cancelDownload(aTrack.uri);
						}
					}
					break;
				}

				// Cached and streamed playback both go through playTrack.
				case 14:	// Play cached
				case 15:	// Play stream
				{
					playTrack(pos);

					getEventName();
					getString(R.string.Audio67599_activity_title);

					break;
				}

				case 16:	// Pause
				{
					// Pause and stop act only on the service's current track of this playlist,
					// matching what the menu offered.
					final boolean isThisTrackPlaying =
						service != null &&
						(playlist != null &&
						playlist.isSamePlaylist(service.getPlaylist()) &&
						playlist.isCurrentIndex(pos));

					if (isThisTrackPlaying)
					{
						service.startPosition = 0;
						service.setAutoPlay(false);
						aIntent = new Intent(service.getPauseAction(), null, this,
							service.getClass());
						startService(aIntent);
					}
					break;
				}

				case 17:	// Stop
				{
					final boolean isThisTrackPlaying =
						service != null &&
						(playlist != null &&
						playlist.isSamePlaylist(service.getPlaylist()) &&
						playlist.isCurrentIndex(pos));

					if (isThisTrackPlaying)
					{
						service.startPosition = 0;
						service.setAutoPlay(false);
						aIntent = new Intent(service.getStopAction(), null, this,
							service.getClass());
						startService(aIntent);
					}
					break;
				}

				// On the current track the player seeks to 0; for any track the cache's saved
				// progress is reset when the cache service is bound, and the list redraws when
				// either happened.
				case 18:	// Rewind to the start
				{
					boolean aChanged = false;

					if (service != null && playlist != null)
					{
						final boolean isThisTrackPlaying =
							playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(pos);

						if (isThisTrackPlaying)
						{
							service.startPosition = 0;
							service.setAutoPlay(false);
							service.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(pos), 0);
							}

							aChanged = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(pos), 0);
								
								aChanged = true;
							}
						}

						if (aChanged)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// A bound cache service deletes directly; otherwise a DELETE intent goes to
				// AudioCacheService.
				case 19:	// Delete from cache
				{
					AudioItem aTrack = null;

					// Get list item
					if (playlist != null)
					{
						aTrack = playlist.getItem(pos);

						if (aTrack != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(aTrack.uri);
							}
							else
							{
								aIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);

								aIntent.putExtra("com.brirotec.touba.extra.FROM_URI", aTrack.uri);

								// Remove it from the audio cache
								startService(aIntent);
							}
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}

		return true;
	}

	/**
	 * The control bar stub is inflated before the buttons are looked up, the list is set up before
	 * any playlist is shown, and saved state is read before deciding how to obtain the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio67599_activity_title);

		// Adjust content layout
		ViewStub aBar = (ViewStub)findViewById(R.id.music_controls);
		if (aBar != null)
		{
			aBar.setLayoutResource(R.layout.music_controls);
			// View.NO_ID, -1, lets the inflated control bar keep the id from its own layout.
			aBar.setInflatedId(-1);
			final View aControls = aBar.inflate();

			if (aControls == null)
			{
				aBar.setVisibility(View.GONE);
			}
		}

		// Link up the player button, if present
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		// Link up the pause button, if present
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Link up the previous button
		ImageButton aButton = (ImageButton)findViewById(R.id.prev);
		if (aButton != null)
		{
			aButton.setOnClickListener(this);
		}

		// Link up the next button
		aButton = (ImageButton)findViewById(R.id.next);
		if (aButton != null)
		{
			aButton.setOnClickListener(this);
		}

		// Link up the shuffle button, if present
		aButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (aButton != null)
		{
			aButton.setOnClickListener(this);
		}

		// Link up the repeat button, if present
		aButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (aButton != null)
		{
			aButton.setOnClickListener(this);
		}

		// Later code calls recyclerView.getAdapter() without a null check, so the layout is
		// expected to contain this view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Load any saved values from a previous instance
		boolean gettingTrackInfo = false;

		// Restores track-info and refresh-menu state; a restored title is shown straight away.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// See if we're in the middle of getting track metadata
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the starting track
		Intent aIntent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so a recreated activity does not start the
		// track again.
		if (aIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = aIntent.getIntExtra("AutoPlayTrack", -1);
			aIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading, no second request is made; its broadcast delivers
		// the playlist.
		if (!Audio67599_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio67599_track_types,
				R.array.Audio67599_track_files);

			// If the playlist is expandable (auto), get it from the PlaylistManager
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// 0 when track info was showing or being fetched, otherwise 1000 * 60 * 60 * 24 =
				// 86,400,000 ms, one day; the manager receives it as MAX_AGE_MILLISECS.
				final long aMaxAge = (showingTrackInfo || gettingTrackInfo ? 0 : (1000 * 60 * 60 * 24 * 1));
				requestPlaylistLoad(aMaxAge);
			}
			else
			{
				// Use a preset list
				Playlist.PlaylistExpander aBuilder = new Playlist.PlaylistExpander(this);

				// A non-expandable list is built here from the four resource arrays, with the same
				// key and playlist id that expandPlaylist gives its playlist.
				aBuilder.key = "Audio67599/playlist_25";

				Playlist.PlaylistExpander aTracks = aBuilder.fromResources(this, R.array.Audio67599_track_files,
					R.array.Audio67599_track_titles, R.array.Audio67599_track_descriptions,
					R.array.Audio67599_track_types);

				aTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				
				aTracks.shuffleMode = getShuffleMode();
				
				aTracks.repeatMode = getRepeatMode();

				aTracks.playlistId = (getClass().getName());

				playlist = aTracks.build();

				refreshList();
			}
		}
		else
		{
			// On a fresh start the flags are recomputed; after recreation the restored values
			// stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio67599_track_types,
						R.array.Audio67599_track_files);
				
				refreshNeeded = playlistExpandable;
			}

			// Show the refresh animation if expanding
			if (Audio67599_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Set volume control for audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show first ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the screen orientation
		Display aDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (aDisplay != null)
		{
			rotation = aDisplay.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * showDialog creates each dialog once and onPrepareDialog fills it on every show;
	 * removeDialog(3) discards the progress dialog so its next show creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id)
		{
			case 2:		// Track info
			{
				LayoutInflater aInflater = LayoutInflater.from(this);
				trackInfoView = aInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case 3:		// Track info fetch progress dialog
			{
				progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));

				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling while no fetch is running leaves pendingItem and the dialog
						// as they are.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id); 
				break;
			}
		}

		return (dialog);
	}

	/**
	 * Share is forced into the action bar when showShareAction is set; refresh is kept only when
	 * refreshNeeded, and an animation requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.createOptionsMenu(inflater, menu));
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference; unbinding is done in
	 * onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		// Remove reference to service
		service = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// The shuffle items leave handled false, so super.onOptionsItemSelected receives them
			// as well.
			case R.id.shuffle_mode_on:
			{
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.repeat_mode_all:
			{
				// Repeat items count as handled only when a playlist exists; otherwise the mode is
				// not changed and the item falls through to the superclass.
				if (handled = (playlist != null))
				{
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (handled = (playlist != null))
				{
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (handled = (playlist != null))
				{
					final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				break;
			}

			case R.id.goto_current_track:
			{
				// This item only shows the no-current-track toast.
				handled = true;

				if (handled)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.stop:
			{
				if (service != null)
				{
					final Intent aSvc = new Intent(service.getStopAction(), null, this,
						service.getClass());
					startService(aSvc);
				}
				handled = true;
				break;
			}

			// The scroll position is saved first so restoreListIndex can return to it when the
			// expanded list is installed.
			case R.id.refresh:
			{
				// Save the current list scroll position, then show busy indicator
				saveListIndex();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio67599_activity_title);

				handled = true;
				break;
			}

			// The share text prefers the service's now-playing text plus the remote track URL,
			// then this playlist's current track label, then a generic listening-to text.
			case R.id.share:
			{
				String aSubject = "";

				// If playlist is playing
				if (service != null && service.hasTrack())
				{
					// Get current title
					String aTitle = service.getNowPlayingText();
					// The no-track text is never shared as a title.
					if (aTitle != null && aTitle.length() > 0 && !aTitle.equals(getString(R.string.no_track)))
					{
						aSubject = getString(R.string.listening_to, aTitle);
					}

					// Add the track URL if it should be shared
					AudioItem aTrack = service.getCurrentItem();
					if (aTrack != null && aTrack.isRemote())
					{
						if (aSubject.length() > 0)
						{
							aSubject = aSubject + " ";
						}

						aSubject = aSubject + aTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					aSubject = buildTrackLabel(playlist.getCurrentItem());
				}
				if (aSubject.length() == 0)
				{
					aSubject = getString(R.string.listening_to,
						StationNames.getName(this, requestedTrack));
				}

				Intent aIntent = new Intent(android.content.Intent.ACTION_SEND);
				aIntent.setType("text/plain");
				aIntent.putExtra(android.content.Intent.EXTRA_TEXT, aSubject);
				startActivity(aIntent);

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// After the superclass pause, saveListIndex stores the scroll position plus the playback
		// state and current track index.
		super.onPause();

		// Save the current list scroll position
		saveListIndex();

		retainedInstance = false;
	}

	/**
	 * Fills dialog 2 from the track-info fields, and for dialog 3 starts the fetch that will fill
	 * them; showDialog calls this on every show, so each show of dialog 3 starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:		// Track info
			{
				// The required title falls back to a fixed string; each optional field hides its
				// heading, line and text when empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Get data views
					final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descripitonText = (TextView)trackInfoView.findViewById(R.id.description_text);

					// Title is required
					if (titleText != null)
					{
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Optional artist
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					// Optional album
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					// Optional year
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					// Optional Shoutcast info
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					// Optional description
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descripitonText != null)
						{
							descripitonText.setText(trackInfoDescription);
							descripitonText.setVisibility(View.VISIBLE);

							// Scroll to saved position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the dialog has laid out its
								// content.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descripitonText != null) descripitonText.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3:		// Track info fetch progress dialog
			{
				final AudioItem item = pendingItem;

				if (item != null)
				{
					// Live streams get server metadata through MetadataFetchTask unless this URL
					// was the last one to fail, in which case only the title is shown; other items
					// get tag metadata from the asset or the stream.
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							pendingItem = item;

							// showTrackInfo posts its own UI work to the handler.
							MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
							{
								@Override
								public final void onShoutcastInfo(ShoutcastInfo info)
								{
									// Show and save track info
									showTrackInfo(item, info);
								}

								@Override
								public final void onError(String url, int code)
								{
									// Only error codes -3 and -1 keep the url.
									if (code == -3 || code == -1)
										lastBadHtml = url;
								}
							};

							MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							infoTask = fetchTask;

							String[] urls = new String[1];
							urls[0] = item.uri;

							fetchTask.execute(urls);
						}
						else
						{
							// Show dialog with just the title and no Shoutcast data
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;

						// Shared by the asset and stream tasks; the UI work is posted to the
						// handler, and an empty title falls back to the item's title.
						TrackInfoTask.Listener audioInfoListener = new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfo(final String title, final String album,
								final String artist, final String year)
							{
								infoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Close the busy dialog
											removeDialog(3);

											// Show and save track info
											trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;

											// Show the dialog
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						// Asset paths are prefixed by the playlist folder. Example: folder "music"
						// and uri "a.mp3" give "music/a.mp3".
						if (item.isAsset())
						{
							// Read the info from the asset file
							AssetInfoTask audioTask = new AssetInfoTask(audioInfoListener);
							infoTask = audioTask;

							try
							{
								String trackName = item.uri;
								String folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder))
								{
									trackName = folder + "/" + trackName;
								}

								AssetFileDescriptor aSrc = getAssets().openFd(trackName);
								audioTask.execute(new AssetFileDescriptor[] { aSrc });
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// If the asset cannot be opened, the dialog still appears with the
								// item's own title and description.
								infoTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Close the busy dialog
											removeDialog(3);

											// Show and save track info
											trackInfoTitle = item.title;
											trackInfoAlbum = null;
											trackInfoArtist = null;
											trackInfoYear = null;
											trackInfoShoutcast = null;
											trackInfoDescription = item.description;

											// Show the dialog
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else
						{
							// Read the info from the stream
							StreamInfoTask streamTask = new StreamInfoTask(audioInfoListener);
							infoTask = streamTask;

							String[] urls = new String[1];
							urls[0] = item.uri;
							streamTask.execute(urls);
						}
					}
				}
				else
				{
					// With no item to fetch, the progress dialog is removed in a posted runnable,
					// after the current showDialog call has finished.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Close the busy dialog
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu aSubMenu = shuffleMenu.getSubMenu();
			if (aSubMenu != null)
			{
				final Playlist.ShuffleMode aChecked = getShuffleMode();
				final int aCheckedId = aChecked == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = aSubMenu.findItem(aCheckedId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu aSubMenu = repeatMenu.getSubMenu();
			if (aSubMenu != null)
			{
				final Playlist.RepeatMode aChecked = getRepeatMode();
				int aCheckedId = R.id.repeat_mode_off;
				switch (aChecked)
				{
					case ALL_TRACKS:
					{
						aCheckedId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK:
					{
						aCheckedId = R.id.repeat_mode_single;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem modeItem = aSubMenu.findItem(aCheckedId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Request codes are the sound types 1, 2 and 3 passed by checkStoragePermission; each maps to
	 * its RingtoneManager type, and the pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:		// Set ringtone
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:		// Set notification sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:		// Set alarm sound
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For an expandable playlist, a saved EXPANDED status triggers a fresh expansion and SAVED a
	 * reload with a one-day max age, 86,400,000 ms; other statuses reload nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// if we are a dynamic playlist, re-download it on resume
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus markStatus = Audio67599_PlaylistManager.readStatus(this);

			if (markStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (markStatus == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(1000 * 60 * 60 * 24 * 1);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;

		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * The scroll offset is read from the live dialog only while it is shown; otherwise no offset
	 * is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save the item whose info is being fetched
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save the displayed track info
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save refresh menu state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three receivers, each only if not already done, then
	 * redraws the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to the foreground service if it isn't bound already
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The START action and player type travel in the bind intent given to AudioService.
			Intent intent = new Intent("com.brirotec.touba.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
			bindService(intent,
				serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Create a service status broadcast receiver if one isn't already created
		if (serviceReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");

			iFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.brirotec.touba.broadcast.ERROR");
			iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				broadcastManager.registerReceiver(serviceReceiver, iFilter);
			}
		}

		// Create a ringtone set status broadcast receiver if one isn't already created
		if (ringtoneReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");

			iFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
			iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		// Create a PlaylistManager broadcast receiver if one isn't already created
		if (playlistReceiver == null)
		{
			IntentFilter iFilter = new IntentFilter("com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_LOADED");

			iFilter.addAction("com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.brirotec.touba.Audio67599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.brirotec.touba.Audio67599.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}

		updateControls();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is saving it, cancels the
	 * cache pass, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist if not already being saved by PlaylistManager
		if (playlistExpandable && !Audio67599_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// Stop the playlist cache task if running
		if (playlistCacheTask != null)
		{
			// cancel(true) also interrupts the worker thread; the pass ends at its next
			// isCancelled check.
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// bindRequested is reset together with serviceBound so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Remove any status broadcast receivers
		if (serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear other references
		trackTitleView = null;
		// The seek bar and title view are looked up again on the next use.
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

///////////////////////////////////////////////////////////////////////////

	// updateControls() links with the interface elements and shows the playback state
	private void updateControls()
	{
		// Re-finds the seek bar and, when the service holds this playlist, syncs range, position,
		// times and title with it; otherwise shows the disabled no-track state and redraws the
		// list.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			int duration;

			if (service != null && isPlayingThisPlaylist())
			{
				// Enable the seekbar
				seekBar.setEnabled(true);

				// Set position update options if a track is loaded
				if (service.hasTrack())
				{
					// The max is the service duration, so seek progress, progressUpdater values
					// and POSITION_CHANGED positions share its unit.
					duration = service.getDuration();

					seekBar.setMax(duration);

					// The title is replaced only when no title view is known or no real title is
					// showing, so an error or status message stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(service.getNowPlayingText());
					}

					int position = service.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int totalTime = service.getDuration();

					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Start the progressUpdater if playing
					if (service.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Add lister to interact
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// onProgressChanged() - notify AudioService to update the playback location
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Control movement only from user clicks - not from automatic updates
						if (fromUser && service != null)
						{
							// Dragging while another playlist plays only moves the time text.
							if (isPlayingThisPlaylist())
							{
								service.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Update the play/pause buttons visibility
				updatePlayPauseButtons(service.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Turn off play/pause buttons
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private String buildTrackLabel(AudioItem item)
	{
		// Builds the share text for one track. Example: title "Song", artist "A", no album, year
		// "1999" on a local file gives "Song (A, 1999)"; a remote item adds a space and its uri.
		// With no title the uri alone is used. Every result is formatted through the listening_to
		// string.
		String aTitle = "";

		if (item != null)
		{
			aTitle = item.title;
			if (aTitle != null && aTitle.length() > 0)
			{
				final String aArtist = item.artist;
				final String aAlbum = item.album;
				final String aYear = item.year;

				final boolean hasArtist = aArtist != null && aArtist.length() > 0;
				final boolean hasAlbum = aAlbum != null && aAlbum.length() > 0;
				final boolean hasYear = aYear != null && aYear.length() > 0;

				// Build a track info item
				if (hasArtist || hasAlbum || hasYear)
				{
					aTitle = aTitle + " (";

					if (hasArtist)
					{
						aTitle = aTitle + aArtist;
						if (hasAlbum)
						{
							aTitle = aTitle + ", " + aAlbum;
						}
						if (hasYear)
						{
							aTitle = aTitle + ", " + aYear;
						}
					}
					else if (hasAlbum)
					{
						aTitle = aTitle + aAlbum;
						if (hasYear)
						{
							aTitle = aTitle + ", " + aYear;
						}
					}
					else if (hasYear)
					{
						aTitle = aTitle + aYear;
					}

					aTitle = aTitle + ")";
				}

				// Append the track URL if it should be shared
				if (item.isRemote())
				{
					if (aTitle.length() > 0)
					{
						aTitle = aTitle + " ";
					}

					aTitle = aTitle + item.uri;
				}
			}
			else
			{
				aTitle = "";

				if (item.uri != null && item.uri.length() > 0)
				{
					aTitle = item.uri;
				}
			}
		}

		return (getString(R.string.listening_to, aTitle));
	}

	///////////////////////////////////////////////////////////////////////////

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by its which argument;
		// dismissing the dialog calls cancelListener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	///////////////////////////////////////////////////////////////////////////

	private void playTrack(int trackIndex)
	{
		// Starts the given index on the service with this playlist, binding again if the
		// connection is gone; nothing starts while the service field is null or the adapter has no
		// item at that index.
		if (playlist != null)
		{
			// The local index moves even when playback cannot start.
			playlist.setCurrentIndex(trackIndex);
		}

		// Get item
		PlaylistAdapter items = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem track = null;

		if (items != null)
		{
			track = items.getItem(trackIndex);
		}

		if (track != null && service != null)
		{
			service.setPlaylist(playlist);
			service.startPosition = 0;
			service.setAutoPlay(false);

			Intent intent = new Intent(service.getPlayAction(), null, this,
				service.getClass());
			intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces setTrackTitle to find the title view again.
			trackTitleView = null;

			// bindService reuses the play intent; the connection callback then runs
			// updateControls.
			if (serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

///////////////////////////////////////////////////////////////////////////

	private boolean canWriteSettings()
	{
		// Below API 23 the write-settings permission comes with installation; from API 23 the user
		// must grant it, checked with Settings.System.canWrite.
		return((Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this));
	}

///////////////////////////////////////////////////////////////////////////

	private boolean isNewBadHtml(String url)
	{
		// True for any non-null URL other than the last one whose metadata fetch failed.
		return(url != null && !url.equals(lastBadHtml));
	}

///////////////////////////////////////////////////////////////////////////

	private boolean isCachedFileAvailable(String fileName)
	{
		// True only for a non-empty file name whose path from the cache service exists on disk.
		return(cacheService != null && fileName != null && fileName.length() > 0 &&
			new File(cacheService.getFilePath(fileName)).exists());
	}

///////////////////////////////////////////////////////////////////////////

	private String getSoundTypeName(int ringtoneType)
	{
		// Maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException.
		int stringId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}

		return(getString(stringId));
	}

///////////////////////////////////////////////////////////////////////////

	private static String getEventName()
	{
		// Returns "audio_event".
		String aEvent = "Audio".toLowerCase() + "_event";

		return(aEvent);
	}

	///////////////////////////////////////////////////////////////////////////

	// Save the current playlist items to storage
	private void savePlaylist()
	{
		// The intent carries only the file name; the playlist itself is handed over with
		// setCurrentPlaylist before the manager starts.
		Intent saveIntent = new Intent("com.brirotec.touba.Audio67599.PlaylistManager.action.SAVE", 
			null, this, Audio67599_PlaylistManager.class);
		saveIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67599_playlist.json");

		// Hand the playlist to the PlaylistManager
		Audio67599_PlaylistManager.setCurrentPlaylist(playlist);

		// Save the playlist
		startService(saveIntent);
	}

	// Ask the PlaylistManager to load the saved playlist
	private void requestPlaylistLoad(long maximumAge)
	{
		// The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
		// PlaylistManagerReceiver.
		Intent aIntent = new Intent("com.brirotec.touba.Audio67599.PlaylistManager.action.LOAD",
			null, this, Audio67599_PlaylistManager.class);
		aIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67599_playlist.json");
		aIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);

		// Load the playlist
		startService(aIntent);
	}

///////////////////////////////////////////////////////////////////////////

	private void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
	{
		// Called from the metadata listener; clears the fetch state and posts the UI work to the
		// handler.
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Close the busy dialog
					removeDialog(3);

					// Get info text
					if (info != null && info != ShoutcastInfo.empty())
					{
						// info is compared by reference with ShoutcastInfo.empty(); a non-empty
						// song title is appended to the track title after a blank line, and the
						// status, listener counts and bitrate fill the Shoutcast section.
						String crlf = System.getProperty("line.separator");

						trackInfoTitle = info.getSongTitle().length() > 0 ?
							track.title + crlf + crlf + info.getSongTitle() : track.title;
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
							crlf + getString(R.string.metadata_peak_listeners, info.peakListeners) +
							crlf + getString(R.string.metadata_max_listeners, info.maxListeners) +
							crlf + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(track.uri);
				}
			});
		}
	}

///////////////////////////////////////////////////////////////////////////

	// Carry the service's current track and state over to the given playlist, then hand it to the service
	private void syncServicePlaylist(Playlist source)
	{
		// Does nothing without a bound service or a source playlist.
		if (service != null && source != null)
		{
			Playlist servicePlaylist = service.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.sync();

				// When the service's playlist does not match the current field, the index is
				// carried over only if it is the same playlist as source; a different playlist
				// makes the method return without handing anything to the service.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(source))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service index is trusted only if it points at the service's current
					// item; otherwise the item is searched in source by item and then by uri.
					// Example: service index 3 but the current item sits at 5 in source, so source
					// moves to 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem()))
					{
						AudioItem current = service.getCurrentItem();

						if (current != null)
						{
							index = source.indexOf(current);
							if (index == -1)
							{
								index = source.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (source.isValidIndex(index))
					{
						source.setCurrentIndex(index);
					}
				}

				// The playback state is copied whenever the service has a playlist, whether or not
				// the index was recovered.
				source.playbackState = service.getState();
			}

			service.setPlaylist(source);
			service.startPosition = 0;
		}
	}

///////////////////////////////////////////////////////////////////////////

	private SharedPreferences getPrefs()
	{
		// Preference file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll position goes to
		// getPreferences instead.
		SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.AudioActivity", 
			MODE_PRIVATE);

		return (prefs);
	}

	///////////////////////////////////////////////////////////////////////////

	// Get shuffle mode
	private Playlist.ShuffleMode getShuffleMode()
	{
		// loadShuffleMode returns SEQUENTIAL when nothing is saved, so the playlist and service
		// fallbacks apply only when no preferences object is available.
		Playlist.ShuffleMode aMode = loadShuffleMode();

		if (aMode == null)
		{
			if (playlist != null)
				aMode = playlist.shuffleMode;
			else if (service != null)
				aMode = service.getShuffleMode();
			else
				aMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return (aMode);
	}

	///////////////////////////////////////////////////////////////////////////

	// Get repeat mode
	private Playlist.RepeatMode getRepeatMode()
	{
		// Same rule as getShuffleMode, with OFF as the saved default.
		Playlist.RepeatMode aMode = loadRepeatMode();

		if (aMode == null)
		{
			if (playlist != null)
				aMode = playlist.repeatMode;
			else if (service != null)
				aMode = service.getRepeatMode();
			else
				aMode = Playlist.RepeatMode.OFF;
		}

		return (aMode);
	}

	///////////////////////////////////////////////////////////////////////////

	// loadShuffleMode() does not consider service shuffle mode
	private Playlist.ShuffleMode loadShuffleMode()
	{
		// valueOf throws if the stored string is not a ShuffleMode constant name.
		Playlist.ShuffleMode mode = null;

		// Get preference storage
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			String playlistMode = prefs.getString("PLAYLIST_MODE", defaultMode);
			mode = Playlist.ShuffleMode.valueOf(playlistMode);
		}

		return (mode);
	}

	///////////////////////////////////////////////////////////////////////////

	// loadRepeatMode() does not consider service repeat mode
	private Playlist.RepeatMode loadRepeatMode()
	{
		// valueOf throws if the stored string is not a RepeatMode constant name.
		Playlist.RepeatMode mode = null;

		// Get preference storage
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String defaultMode = Playlist.RepeatMode.OFF.name();
			String playlistMode = prefs.getString("REPEAT_MODE", defaultMode);
			mode = Playlist.RepeatMode.valueOf(playlistMode);
		}

		return (mode);
	}

	///////////////////////////////////////////////////////////////////////////

	private void restoreListIndex()
	{
		// Scroll to last list location
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		// getPreferences uses a file private to this activity class, separate from getPrefs; a
		// missing listIndex scrolls to 0.
		if (state != null)
		{
			int position = state.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private void saveListIndex()
	{
		// Save current list index
		if (layoutManager != null)
		{
			// Stores the first fully visible row, 0 when none is, plus the playlist's playback
			// state and current index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null)
			{
				SharedPreferences.Editor aVal = state.edit();

				if (aVal != null)
				{
					aVal.putInt("listIndex", listIndex);

					// Save player state
					if (playlist != null)
					{
						aVal.putString("playerState", playlist.playbackState.name());

						final int trackIndex = playlist.getCurrentIndex();
						aVal.putInt("currentTrack", trackIndex);
					}

					aVal.commit();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private boolean isPlayingThisPlaylist()
	{
		// True while the service holds this playlist in any state, including paused and stopped;
		// it does not mean audio is sounding.
		boolean playing = service != null && playlist != null &&
			playlist.isSamePlaylist(service.getPlaylist());

		return (playing);
	}

	///////////////////////////////////////////////////////////////////////////

	private boolean hasTelephony()
	{
		// Get ability to ringtone on non-telephony Android devices
		TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager is treated as having telephony.
		final boolean hasTelephony = (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return(hasTelephony);
	}

	///////////////////////////////////////////////////////////////////////////

	private void checkStoragePermission(int requestType, int trackIndex)
	{
		// Records the pending request, then either acts at once when storage permission is held or
		// asks for it, with the request type as request code so onRequestPermissionsResult can
		// resume.
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;

		// Check for file write permission
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// When Android reports that a rationale should be shown, the explanation dialog comes
			// first and OK issues the request; the other button or cancelling drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio67599.this,
										new String[]
											{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, 
										pendingPermissionType);
									
									break;
								}

								default:
								{
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;

									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]
						{
							Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, 
					requestType);
			}
		}
		else
		{
			switch (requestType)
			{
				case 1:		// Set ringtone
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);

					break;
				}

				case 2:		// Set notification sound
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

					break;
				}

				case 3:		// Set alarm sound
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);

					break;
				}
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	///////////////////////////////////////////////////////////////////////////

	// Ask user to authorize the Write Settings permission
	private void requestSettingsPermission(final int requestType, final int trackIndex)
	{
		// Opens the system write-settings screen for this package with request code 50;
		// onActivityResult resumes from there.
		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;

		// Ask user to authorize the app to change sound settings
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.brirotec.touba"));

							// Start activity and return to onActivityResult when done
							startActivityForResult(intent, 50);
							break;
						}

						default:
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;

							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog) 
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	///////////////////////////////////////////////////////////////////////////

	private void setAsSound(int position, int destination)
	{
		// Hands the track to SetRingtoneService, which reports back through SetRingtoneReceiver.
		// Storage must be mounted, the index valid, the track not a live stream, and a ringtone
		// needs telephony; each failure shows its own toast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Show error - playing a stream, not a file
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(destination)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || destination != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", destination);

						// Start the service
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Show error - no external storage available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(destination)), Toast.LENGTH_LONG).show();
		}
	}

	///////////////////////////////////////////////////////////////////////////

	// isExternalStorageMounted() - returns true if the external storage is mounted
	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; storage mounted read-only is reported as not mounted.
		boolean isMounted = false;

		String state = Environment.getExternalStorageState();
		isMounted = Environment.MEDIA_MOUNTED.equals(state);

		return isMounted;
	}

	///////////////////////////////////////////////////////////////////////////

	// Ask the PlaylistManager to expand the playlist from the track resources
	private void expandPlaylist()
	{
		// Seeds the manager with an empty playlist carrying the key, id and modes, then passes the
		// four resource array ids so the manager fills it; the reply arrives as PLAYLIST_EXPANDED
		// or ERROR, and the manager saves the result after expanding.
		Intent aIntent = new Intent("com.brirotec.touba.Audio67599.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio67599_PlaylistManager.class);

		// Hand an empty playlist with the current settings to the PlaylistManager
		Playlist.PlaylistExpander aBuilder = new Playlist.PlaylistExpander(this);
		aBuilder.key = "Audio67599/playlist_25";
		aBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		aBuilder.shuffleMode = getShuffleMode();
		aBuilder.repeatMode = getRepeatMode();
		aBuilder.playlistId = getClass().getName();
		Playlist aPlaylist = aBuilder.build();
		Audio67599_PlaylistManager.setCurrentPlaylist(aPlaylist);

		// Fill intent with data
		aIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67599_track_files);
		aIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67599_track_titles);
		aIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67599_track_descriptions);
		aIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67599_track_types);
		aIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67599_playlist.json");
		aIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start refreshing the playlist
		startService(aIntent);

		// Start the refresh animation
		startRefreshAnimation();
	}


	///////////////////////////////////////////////////////////////////////////

	/** Restarts the pass that lines the cache entries up with the files and the player. */
	private void syncCache()
	{
		// An earlier pass is cancelled first, so it stops at its next isCancelled check instead of
		// running alongside the new one.
		if (playlistCacheTask != null)
			playlistCacheTask.cancel(true);
		playlistCacheTask = new PlaylistCacheTask();
		playlistCacheTask.activity = this;
		playlistCacheTask.execute();
	}

	///////////////////////////////////////////////////////////////////////////

	private void refreshList()
	{
		// Shows the current playlist, restores the scroll position, restarts the cache pass and
		// then handles a requested auto-play.
		if (recyclerView == null)
			return;

		// Create view data adapter
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once; later calls only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio67599));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();
		syncCache();

		// If auto track requested on this playlist
		if (playlist != null && service != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean isInstalledService = playlist.isSamePlaylist(service.getPlaylist());

				// Auto-play starts only if the service is stopped or paused on another playlist.
				// Example: the service is paused on this playlist, so nothing starts, yet
				// autoPlayTrack is still cleared.
				if (service.isStopped() ||
					(service.isPaused() && !isInstalledService))
				{
					// Start at the requested position
					playTrack(autoPlayTrack);
				}

				// Only start once
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}

				final boolean isInstalledService = playlist.isSamePlaylist(service.getPlaylist());

				if (service.isStopped() ||
					(service.isPaused() && !isInstalledService))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}
}
