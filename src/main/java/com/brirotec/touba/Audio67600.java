/*
 * Runs a track-list screen with player controls that drives the app's audio playback service and
 * download cache service and mirrors their state in the UI. In onStart it binds both services and
 * registers local broadcast receivers for player, ringtone and playlist-manager events; onStop
 * undoes each of these. The playlist is either built at once from resource arrays or loaded and
 * expanded by a separate playlist-manager service, which hands its result back through a static
 * current-playlist slot and announces it by broadcast. The service connection and the playlist can
 * arrive in either order, so onServiceConnected and setupList both check for a requested auto-play
 * track. Shuffle and repeat modes are kept in shared preferences and pushed to both the local
 * playlist and the service's copy, and a per-track context menu leads to track info, cache
 * downloads, transport commands and setting a track as a system sound.
 */
package com.brirotec.touba;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the list adapter's click, item-click and context-menu listener; setupList passes this
 * activity in all three roles when it creates the adapter.
 */
public class Audio67600 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean enabledByDefault = true;
	/**
	 * Passed to StationNames.getName to build fallback share text when no track text is available;
	 * it starts at -1.
	 */
	int selectedIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The menu request type (1, 2 or 3) and the track index are held here while the write-settings
	 * screen or the permission prompt is open. A value of -1 in either field means nothing is
	 * pending, and each exit path of that flow resets both fields.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex   = -1;
	private PlayerType preferredStreamType = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Both tints start at the same colour, and applyThemeColors replaces them from the toolbar
	 * theme. activeTint is used for the transport controls and for shuffle or repeat when they are
	 * on; inactiveTint is used when they are off.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	/**
	 * serviceBinding is set when bindService is issued, and onStart does not bind again while it
	 * is set. Both flags are cleared together in onStop, but only when a connection was actually
	 * made.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareOption = true;
	/**
	 * Each tick flips the current-time view's visibility. stopBlink and startBlink turn the
	 * ticking on and off.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Holds the visibility the next blink tick applies. Because it starts false, the first tick
	 * hides the time, and each tick after that flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity. Track-info callbacks use it to post their
	 * dialog changes back to that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and elapsed time once a second. It reschedules itself only while the
	 * service reports playing, so a pause or stop ends the loop on the next tick. A position of -1
	 * means the service has no position, and the time then reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Handles the audio service's broadcasts. Every broadcast is ignored unless the bound service
	 * holds this screen's playlist, so events from another screen's playback leave this UI alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.brirotec.touba.extra.STATE");
				intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						startBlink();
						// A stop clears the title only when it is not already the no-track
						// placeholder, so the placeholder stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						stopBlink();
						break;

					default:
						break;
				}
				// After any state change the whole list is redrawn, so the rows reflect the new
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder. A non-empty text that arrives
				// while the player is stopped blanks the title, unless the title is already the
				// placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Turns the sound-setting service's result into a toast. A missing type extra defaults to 1
	 * (ringtone), and getSoundTypeName throws for any type other than 1, 2 or 4.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
			if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set, getSoundTypeName(type)));
			} else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
				showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED both adopt the playlist the manager
	 * placed in its static slot; NOT_LOADED starts an expansion; an expansion error stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean audioServiceActive = false;
				Playlist lastPlaylist;
				// The modes are read before the playlist is replaced. Saved preferences take
				// priority, so the loaded list takes the user's stored shuffle and repeat modes,
				// not the ones it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();

				// The service counts as following this screen when it has no playlist or holds the
				// same playlist as the old local one. This is checked before the field is
				// overwritten.
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
						audioServiceActive = true;
					}
				}
				lastPlaylist = Audio67600_PlaylistManager.getCurrentPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// syncServicePlaylist runs before the list is rebuilt, so the new list keeps
					// the service's current track selected. Only a service judged active
					// afterwards is switched to the new list again.
					syncServicePlaylist(playlist);
					setupList();
					updateModeIndicators();
					// The loaded list now carries the saved modes and is written back through the
					// manager.
					savePlaylist();
					if (audioServiceActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// updatePlaybackUi leaves the time display steady, so a paused player has its
					// blinking restarted here.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						stopBlink();
					}
				}
			}
			else if ("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// the playlist could not be loaded, so it has to be expanded
				expandPlaylist();
			}
			else if ("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same adoption steps as LOADED but skips savePlaylist, because
				// expandPlaylist already asked the manager to save after expanding. The spinner
				// stops even when no playlist came back.
				boolean audioServiceActive = false;
				Playlist lastPlaylist;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
						audioServiceActive = true;
					}
				}
				lastPlaylist = Audio67600_PlaylistManager.getCurrentPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					setupList();
					updateModeIndicators();
					if (audioServiceActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if (!"com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brirotec.touba.Audio67600.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On connect, the service reference is taken from the binder, the UI is refreshed, and the two
	 * playlists are reconciled: a service with an empty or missing list gets this screen's list,
	 * and a service already holding the same list has its instance adopted here.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
											  IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceConnected = true;

			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				stopBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// The service doesn't have a playlist, so use our own
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// The service is handed the list with auto-play turned off, so connecting by
					// itself never starts playback.
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(audioPlaylist)) {
					// keep the service playlist so it can detect when a track is advanced
					playlist = audioPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// A track requested through the launch intent plays as soon as both the playlist
				// and the service exist. Unlike the check in setupList, this path plays without
				// checking whether the player is busy.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}

			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here. audioService keeps its last reference until
			// onDestroy.
			serviceConnected = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private PlaybackTimer pendingTask;
	/**
	 * Once the cache service is bound, a cache sync pass starts, since that pass does nothing
	 * without cacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.prefetch("Audio67600_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Static, so every instance of this screen shares one gate for shouldShowAds.
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
	/**
	 * True when the resource track types require the playlist to be built by the manager. In that
	 * case the list is loaded, expanded and saved through the manager instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	/**
	 * Reconciles each playlist entry's cache record with the files on disk and with the player. It
	 * returns true when any record changed, so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Audio67600 activity;

		@Override
		protected final Boolean doInBackground(final Object... params) {
			boolean updated = false;
			// With no playlist or no cache service bound there is nothing to compare, and the task
			// reports no change.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				return Boolean.valueOf(updated);
			}
			// With caching turned off, every record flagged as downloaded is cleared, because the
			// keepDownloads test fails for all of them.
			boolean keepDownloads = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				AudioItem currentItem;
				boolean current;
				boolean isCurrentPlaylist;

				isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				if (isCurrentPlaylist) {
					currentItem = activity.audioService.getCurrentItem();
				}
				else {
					currentItem = AudioItem.empty();
				}

				int size = activity.playlist.size();
				// The cancel check runs per item, so syncCache or onStop can stop a pass midway.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;
					current = item.isSameAs(currentItem);
					if (activity.cacheService.hasCacheEntry(uri)) {
						CacheItem cache = activity.cacheService.getItem(uri);
						// A record flagged as downloaded whose file is missing, or whose caching
						// is disabled, loses the flag.
						if (cache.downloaded) {
							// the file is gone, so the entry is no longer downloaded
							if (!(keepDownloads && activity.fileExists(cache.fileName))) {
								activity.cacheService.setDownloaded(uri, false);
								updated = true;
							}
						}
						else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
							if (keepDownloads && activity.fileExists(cache.fileName)) {
								activity.cacheService.setDownloaded(uri, true);
							}
							else {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
						CacheItem.CacheState status = cache.state;
						// With auto-download on, queued items are fetched unless they cannot be
						// downloaded or are live streams.
						if (autoDownload && status == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.downloadFile(item.uri);
							}
						}
						else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
							// clean up status when necessary
							if (!isCurrentPlaylist || !current) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
					}
					// The service's current item mirrors the player: STREAMING or PLAYING while it
					// plays, PAUSED while paused. When the player is neither, the loop moves on
					// without marking a change.
					if (isCurrentPlaylist && current) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							}
							else {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
						}
						else if (activity.audioService.isPaused()) {
							activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
						}
						else {
							continue;
						}
						updated = true;
					}
				}
			}
			else {
				int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;
					if (activity.cacheService.hasCacheEntry(uri)) {
						CacheItem cache = activity.cacheService.getItem(uri);
						if (cache.downloaded) {
							if (keepDownloads && activity.fileExists(cache.fileName)) {
								continue;
							}
							activity.cacheService.setDownloaded(uri, false);
						}
						else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
							if (keepDownloads && activity.fileExists(cache.fileName)) {
								activity.cacheService.setDownloaded(uri, true);
							}
							else {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						else {
							continue;
						}
					}
					else {
						continue;
					}
					updated = true;
				}
			}
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			if (isCancelled()) {
				return;
			}
			if (result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * The last text given to setTrackTitle. It goes into the saved-instance bundle and is compared
	 * with the no-track string to tell a placeholder title from a real one.
	 */
	private String statusText;
	private int listBackgroundColor;
	/**
	 * Decides whether the options menu keeps its refresh item. It is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the refresh spinner should start once onCreateOptionsMenu has found the refresh
	 * item.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshItem;
	/**
	 * The URI of the last live stream whose metadata fetch failed with code -3 or -1. isNewHtml
	 * returns false for it, so the info dialog skips a second fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * The track-info view and the fields below hold the content of dialog 2. They are kept in the
	 * saved-instance bundle, so the dialog can be filled again after recreation.
	 */
	View trackInfoView;
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * A track index requested by the launch intent, or -1 for none. It is consumed by
	 * onServiceConnected or setupList.
	 */
	private int autoPlayTrack = -1;
	private int rotation = -1;

	/**
	 * Builds the controls and the list, restores the track-info and refresh state, and then either
	 * asks the manager for the playlist or builds it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio67600_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 leaves the music-controls layout's own root id in place.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;
		// trackInfoPending becomes true when the info dialog was open or a fetch was in progress,
		// and that choice changes the maximum age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is not already loading, an expandable list is loaded from its saved file
		// with a maximum age of 86400000 ms (24 hours), or 0 when the info dialog is involved.
		if (!Audio67600_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio67600_track_types,
					R.array.Audio67600_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// A non-expandable list is built at once from the four resource arrays and shown
				// right away, with no broadcast round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio67600/playlist_27";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio67600_track_files,
						R.array.Audio67600_track_titles,
						R.array.Audio67600_track_descriptions,
						R.array.Audio67600_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				setupList();
			}
		}
		else {
			// The manager is already busy, so its result will arrive through the receiver. On a
			// fresh start the refresh flags are recomputed; after recreation they come from the
			// bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio67600_track_types,
						R.array.Audio67600_track_files);
			}
			if (Audio67600_PlaylistManager.isExpanding(this)) {
				toggleRefreshAnimation();
			}
		}
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColors take its tints from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Evaluates to audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays named in the intent and to
	 * save the result afterwards. The static slot is seeded with a builder that carries only the
	 * key, source, modes and id, and the spinner starts while the manager works.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brirotec.touba.Audio67600.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio67600_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio67600/playlist_27";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio67600_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67600_track_files);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67600_track_titles);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio67600_track_descriptions);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67600_track_types);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67600_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		toggleRefreshAnimation();
	}

	private void toggleRefreshAnimation() {
		// without a refresh item, start the animation once the menu is created
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/**
	 * Both the action view and the deferred flag are cleared, so a menu created later will not
	 * start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache() {
		if (cacheTask != null) {
			// cancel(true) makes the older pass stop at its next item check and skip its redraw.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the saved scroll position and restarts the cache pass for the new list.
	 */
	private void setupList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67600));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		syncCache();
		// A requested auto-play only starts a track when the player is stopped, or paused on
		// some other playlist. Either way the request is cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playerInactive = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);

				if (playerInactive) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playerInactive = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);

				if (playerInactive) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Shared file holding the shuffle and repeat modes. It is separate from getPreferences, which
	 * stores this activity's scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Preferences come first. loadSavedRepeatMode returns null only when no preferences object is
	 * available, so with nothing saved the answer is OFF even if the playlist says ALL_TRACKS.
	 * Then comes the playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode defaultRepeatMode = loadSavedRepeatMode();
		if (defaultRepeatMode == null) {
			if (playlist != null) {
				defaultRepeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				defaultRepeatMode = audioService.getRepeatMode();
			}
			else {
				defaultRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return defaultRepeatMode;
	}

	/**
	 * Follows the same order as getRepeatMode, with SEQUENTIAL as the stored default and as the
	 * last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode defaultShuffleMode = loadSavedShuffleMode();
		if (defaultShuffleMode == null) {
			if (playlist != null) {
				defaultShuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				defaultShuffleMode = audioService.getShuffleMode();
			}
			else {
				defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return defaultShuffleMode;
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each one when
	 * the mode is SHUFFLE. The service's list is reshuffled only when its order differs from the
	 * local one. The mode is stored with a synchronous commit and shown in the indicator.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// avoid shuffling the same list twice
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter and the local playlist through its field,
	 * followed by the indicator update and a synchronous save.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track selected. If the
	 * service's list does not match the current local list and is not the same playlist as
	 * newPlaylist, the method returns and the service keeps its own list. A service with no list
	 * simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.sync();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is playing selected in the new list
					int newIndex = audioServicePlaylist.getCurrentIndex();
					if (newIndex == -1 ||
							!AudioItem.areSame(audioServicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The new list takes the service's playback state whenever the service had a list,
				// whether or not the index was corrected.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Scrolls to the saved first fully visible row, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItem == -1) {
				firstCompletelyVisibleItem = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItem);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.brirotec.touba.Audio67600.PlaylistManager.action.LOAD", null, this,
				Audio67600_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67600_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * False whenever the service is unbound or no playlist exists yet.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The cache service is needed to turn a file name into a path, so the check fails while it is
	 * unbound and for a null or empty name.
	 */
	private boolean fileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Looks the seek bar up again on each call. When the service holds this playlist, the bar,
	 * times, title and buttons are filled from the service and a seek listener is attached.
	 * Otherwise everything is reset to the no-track placeholder with a steady time display, and
	 * the list is redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the title is empty or is the
					// placeholder, so an error message or a blank set by the receiver stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();
					String text;
					if (progress != -1) {
						seekBar.setProgress(progress);
						text = TimeFormatter.format(progress);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// The progress loop is started only while playing; progressUpdater keeps
					// itself going from there.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service holds this playlist. The
						// time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The pause button shows only while this playlist is playing and the play button shows
	 * otherwise, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable the button has and only changes the tint to active.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. The filter set after the switch decides the final
	 * tint for every mode.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeTint;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * With color -1 the active tint comes from the toolbar theme's text colour, and it stays
	 * unchanged when there is no such theme. The inactive tint is the theme's secondary text
	 * colour derived from the active one, and these tints are then applied to every control
	 * present.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeTint = color;
			}
		}
		else {
			activeTint = color;
		}
		inactiveTint = activeTint;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeTint);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeTint);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and placeholder checks
	 * still see the latest title.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * The view is looked up lazily and kept. onStop clears the title view and the seek bar but not
	 * the time views.
	 */
	private void setCurrentTimeText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The callers start the steady display with startBlink (playing, preparing, stopped) and
	 * the blinking with stopBlink (paused). This needs the current-time view, which
	 * setCurrentTimeText looks up lazily. Until then, calls are skipped.
	 */
	private void startBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist. The intent carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.brirotec.touba.Audio67600.PlaylistManager.action.SAVE", null, this,
				Audio67600_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67600_playlist.json");
		Audio67600_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * One listener receives both buttons, and callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Dialog 2 is filled from the stored track-info fields. Dialog 3 is the progress dialog, and
	 * preparing it starts the fetch for pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each optional section hides its heading, divider and text together when its value is
			// empty, and shows all three otherwise.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				String text = null;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					text = trackInfoTitle;
				}
				else {
					text = getString(R.string.track_has_no_title);
				}
				title.setText(text);
			}

			TextView artist = null;
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			}
			TextView album = null;
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			album = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			}
			TextView year = null;
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			year = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			}

			TextView shoutcast = null;
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			}

			TextView description = null;
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			description = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted, so it runs after the dialog has laid out the
						// description text.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			final AudioItem infoItem = pendingInfoItem;
			// With no item to fetch, the progress dialog is removed by a posted runnable, which
			// runs after this callback returns.
			if (infoItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}
			// For a live stream, a URI that failed last time skips the network and shows the basic
			// item info. Otherwise a metadata task is started and its result goes through
			// loadTrackInfo.
			if (infoItem.type.isLiveStream()) {
				if (!isNewHtml(infoItem.uri)) {
					loadTrackInfo(infoItem, ShoutcastInfo.empty());
					return;
				}
				pendingInfoItem = infoItem;
				MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
					@Override
					public final void onShoutcastInfo(ShoutcastInfo info) {
						loadTrackInfo(infoItem, info);
					}
					@Override
					public final void onError(String url, int error) {
						// Remember the page for error codes -3 and -1
						if (error == -3 || error == -1) {
							lastBadHtml = url;
						}
					}
				});
				this.infoTask = metadataTask;
				metadataTask.execute(new String[]{infoItem.uri});
				return;
			}
			// Other items read their tags with an asset task for bundled files or a stream task
			// for anything else. Both share one listener that fills and shows dialog 2.
			pendingInfoItem = infoItem;
			TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
				@Override
				public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
					infoTask = null;
					pendingInfoItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								// The title is the item's; a missing tag leaves artist, album
								// and year blank.
								trackInfoTitle = infoItem.title;
								trackInfoShoutcast = "";
								trackInfoArtist = artist != null ? artist : "";
								trackInfoAlbum = album != null ? album : "";
								trackInfoYear = year != null ? year : "";
								trackInfoDescription = infoItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			};
			if (infoItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				this.infoTask = assetTask;
				try {
					String fileName = infoItem.uri;
					String folder = playlist != null ? playlist.folder : null;
					// Example: folder music with URI a.mp3 opens music/a.mp3. A null or empty
					// folder uses the URI alone.
					String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
					return;
				}
				catch (IOException e) {
					// An asset that cannot be opened still gets a dialog, showing only the item's
					// own title and description.
					e.printStackTrace();
					this.infoTask = null;
					pendingInfoItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								loadTrackInfo(infoItem, ShoutcastInfo.empty());
							}
						});
					}
					return;
				}
			}
			StreamInfoTask streamTask = new StreamInfoTask(listener);
			this.infoTask = streamTask;
			streamTask.execute(new String[]{infoItem.uri});
			break;

		default:
		}
	}

	/**
	 * False for a null URI and for the URI recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap. Metadata adds the song title
	 * after two line separators, for example "Station", separator, separator, "Tune", followed by
	 * status, listener, peak, maximum and bitrate lines. A non-zero status reads as online.
	 */
	private void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcastText = null;
					removeDialog(3);

					// ShoutcastInfo.empty() is compared by identity.
					if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if (shoutcast.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + shoutcast.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						shoutcastText = getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
						shoutcastText += getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + separator;
						shoutcastText += getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + separator;
						shoutcastText += getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + separator;
						shoutcastText += getString(R.string.metadata_bitrate, shoutcast.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Dialog 2 inflates trackInfoView, which onPrepareDialog and onSaveInstanceState read later.
	 * Closing it either way clears showingTrackInfo. Cancelling dialog 3 stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int whichButton) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	/**
	 * Records the pending request, then asks for storage access when it is missing. The request
	 * type doubles as the permission request code, so onRequestPermissionsResult can map it back.
	 * With access already granted, the sound is set at once and the pending state is cleared.
	 */
	private void ensureStoragePermission(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != 0) {

			// When a rationale is due, the system prompt only opens after the user confirms;
			// declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {

							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio67600.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRingtoneType);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									return;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
					type);
			}
		}
		else {
			// request types 1, 2 and 3 map to ringtone types 1, 2 and 4
			switch (type) {
				case 1:
					setAsSound(index, 1);
					break;
				case 2:
					setAsSound(index, 2);
					break;
				case 3:
					setAsSound(index, 4);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Write-settings access must be granted on the system settings screen. It is opened with
	 * request code 50, and onActivityResult continues with the storage check when the user
	 * returns.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {

					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.brirotec.touba"));
							startActivityForResult(intent, 50);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Only request code 50 is handled here. If the permission is now granted and a request is
	 * still pending, the storage step runs; otherwise the request is dropped. Every result is
	 * still passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 become sound types 1, 2 and 4 when the first result is granted, and
	 * an empty result array counts as denied. The pending request is cleared for every code,
	 * including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The group id of each entry encodes the action and the item id encodes the track index, and
	 * onContextItemSelected decodes both. Cache and transport entries appear only when the cache
	 * service is bound and the track is downloadable and not a live stream. Pause appears only
	 * while this track is playing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			// Cache entries follow the item's copy: play or delete it, cancel it while it
			// downloads, otherwise stream or download it.
			if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
				CacheItem cacheItem = cacheService.getItem(item.uri);
				if (cacheItem.downloaded) {
					menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
					menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play_stream);
					menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play_stream);
					menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
				}
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					if (audioService.isPlaying()) {
						menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
					}
					menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
				}
				menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
			}
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with telephony.
		if (showRingtoneMenu && hasTelephony()) {
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (showNotificationMenu) {
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (showAlarmMenu) {
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (showShareMenu) {
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}

	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track-info fetch and drops the service reference. Unbinding happens
	 * earlier, in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Negative indexes are ignored, and any other index plays that track.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventName();
		getString(R.string.Audio67600_activity_title);
	}

	/**
	 * Moves the local selection even when the service is unbound. Playback starts only if the
	 * adapter has an item at the index and the service is bound; the service then gets this
	 * playlist and a play intent for the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// Binding with the play intent makes onServiceConnected refresh the UI. Once
			// connected, the UI is refreshed right away.
			if (!serviceConnected) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Rejects the request with a toast when external storage is not mounted, there is no playlist,
	 * the index is invalid, the item is a live stream, or a ringtone is wanted on a device without
	 * telephony. Otherwise the item, folder and type go to the sound-setting service.
	 */
	private void setAsSound(int index, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		else if (item.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && soundType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent service = new Intent(this, SetRingtoneService.class);
		service.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
		service.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		service.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(service);
	}

	/**
	 * Accepts only 1, 2 and 4. Menu request type 3 must be mapped to 4 before it reaches here, or
	 * this throws.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Shows share as an action with its icon, and keeps refresh only for expandable lists. A
	 * spinner deferred by toggleRefreshAnimation starts here, once refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)  {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				toggleRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Checks the submenu entries that match the current modes. Any shuffle mode other than
	 * SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenu;
		MenuItem shuffleMItem;
		SubMenu subMenu;
		MenuItem item;

		shuffleMItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMItem != null) {
			subMenu = shuffleMItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode currentPlaylistMode = getShuffleMode();
				int itemId = currentPlaylistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (currentRepeatMode) {
					case ONE_TRACK:      itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS:     itemId = R.id.repeat_mode_all;    break;
					default:          break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat items count as handled only when a playlist exists. The shuffle items return false,
	 * so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio67600_activity_title);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share text prefers the service's now-playing text, with the URI appended for a
			// remote item, then the local current track, and finally the station name for
			// selectedIndex.
			case R.id.share: {
					String listeningText = "";
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							listeningText = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningText = getListeningText(playlist.getCurrentItem());
					}
					String shareText = listeningText.length() == 0
							? getString(R.string.listening_to, StationNames.getName(this, selectedIndex)) : listeningText;
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id is the track index, and an id of -1 goes to super. The info entry stores the
	 * item and opens dialog 3, whose onPrepareDialog starts the fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Each sound entry first needs write-settings access and then storage access, and the
			// request type travels along until setAsSound maps it.
			case 1:
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemId);
						if (currentItem != null) {
							String listeningText = getListeningText(currentItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Downloads the track and plays it once the download completes. The play intent is
			// wrapped in a PendingIntent with its own request code, apart from the code used for
			// the playlist-load PendingIntent it carries, so the two stay separate. The download
			// goes through the bound cache service or, when unbound, a start intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestIdentifier = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
								Audio67600_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
						}
						Intent loadIntent = Audio67600_PlaylistManager.createLoadIntent(this, "Audio67600_playlist.json");
						playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestIdentifier, playIntent, 0);
						if (autoPlayIntent != null) {
							// play the track once the download completes
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoPlayIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getString(R.string.Audio67600_activity_title);
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads without auto-play, through the bound service or a start intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else {
							cacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getString(R.string.Audio67600_activity_title);
				break;

			// Pause and stop act only when the entry is the service's current track in this
			// playlist.
			case 16:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Rewind seeks to 0 when the entry is the current track, and it resets the cached
			// progress when the cache service is bound. The list is redrawn only if something
			// changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached copy, through the bound service or a start intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the scroll position, which setupList restores.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio67600_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 keeps the current controls background, and the tint goes to
	 * applyThemeColors, where -1 means use the theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int tintColor) {
		if (backgroundColor != -1) {
			listBackgroundColor = backgroundColor;
			LinearLayout layout;
			layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(listBackgroundColor);
			}
		}
		applyThemeColors(tintColor);
	}

	/**
	 * When the playlist is expandable, a manager status of EXPANDED triggers a re-expansion and
	 * SAVED triggers a reload with a 24-hour maximum age. Any other status leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio67600_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Binds the audio service with a START intent unless a bind is already in progress, binds the
	 * cache service, and registers the three receivers once each. The UI refresh at the end shows
	 * the placeholder until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		preferredStreamType = PodcastPreferences.getPlayerType(this);
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}

		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.brirotec.touba.Audio67600.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Below API 23 write access needs no grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony manager counts as having telephony, and only a phone type of NONE counts
	 * as lacking it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Example: title Song, artist A, no album, year 2000 gives "Song (A, 2000)". A remote item
	 * appends a space and its URI, and a title-less item uses its URI alone. The result is always
	 * wrapped in the listening_to string, even when it is empty.
	 */
	private String getListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum= album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					listeningText = name + " (";
					if (haveArtist) {
						listeningText += artist;
						if (haveAlbum) {
							listeningText += ", " + album;
						}
						if (haveYear) {
							listeningText += ", " + year;
						}
					}
					else if (haveAlbum) {
						listeningText += album;
						if (haveYear) {
							listeningText += ", " + year;
						}
					}
					else if (haveYear) {
						listeningText += year;
					}
					listeningText += ")";
				}
				else {
					listeningText = name;
				}
				if (item.isRemote()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningText += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then cancels the cache
	 * pass, unbinds both services, unregisters the receivers, drops the cached title view and seek
	 * bar, and stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio67600_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll position is captured only while the info dialog is showing; otherwise
	 * the value stored earlier is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the current index, or 0 with no playlist. Prev and next go to the service only
	 * when it holds this playlist; otherwise they just move the local selection and redraw the
	 * list.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio67600_activity_title);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
}
