/*
 * Shows one fixed set of audio tracks as a list and runs playback through a bound AudioService and
 * download caching through a bound AudioCacheService. The list either comes straight from four
 * parallel resource arrays, or arrives by local broadcast from the playlist manager service, which
 * loads, expands and saves it as a JSON file. Three fields are shared across receivers, the
 * service connections and the UI: playlist, audioService and cacheService. Services are bound and
 * receivers registered in onStart and both are released in onStop, so broadcasts sent while the
 * screen is stopped are not seen here. Per-track context menus drive playback, cache downloads,
 * track-info dialogs, sharing, and the permission chain that ends in setting a ringtone,
 * notification or alarm sound. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the local playlist and the service's playlist.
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
 * Acts as the click listener for the transport buttons and as both listeners the playlist adapter
 * calls back into. setupTrackList passes this same object to the adapter for both roles.
 */
public class Audio176748 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ContextMenuListener,
			PlaylistAdapter.ItemClickListener {

	/*
	========================================================================
	   Static members
	========================================================================
	*/

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one gate; shouldShowAds asks it with the key
	 * "none".
	 */
	private static AdGate adChecker = new AdGate();

	/**
	 * Lower-cases the literal and appends the suffix, so the result is always "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}


	/*
	========================================================================
	   Instance members
	========================================================================
	*/

	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Only one of these two buttons is visible at a time; updatePlayPauseButtons swaps them and
	 * looks them up again if either is still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These cached views are filled lazily by their setters. onStop clears seekBar and
	 * trackTitleView, and playTrackAt clears trackTitleView, so the next setter call runs
	 * findViewById again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Only read as the argument to StationNames.getName when building fallback share text. In the
	 * code here it keeps its initial value of -1.
	 */
	int sourceId = -1;
	/**
	 * Mirrors the last text passed to setTrackTitleText, even when the view was missing. It is
	 * saved under "StatusText", and comparing it with the no_track string decides whether a title
	 * may be overwritten or blanked.
	 */
	private String statusText;
	private int accentColor;

	/**
	 * -1 means no request is pending. pendingTrackIndex carries a track index, not a sound type.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Both pending fields are reset to -1 together whenever a sound request finishes or is
	 * cancelled. onActivityResult only resumes the request when both are set.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences at the start of every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row to preferences and to scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text on screen instead
	 * of queuing behind the previous one.
	 */
	private Toast toast = null;

	/**
	 * The flag and the trackInfo fields below hold the contents of dialog 2. They are written to
	 * the instance state and restored in onCreate, so a recreated activity redisplays the same
	 * text and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when the menu has no
	 * refresh action; toggleRefreshAnimation falls back to refreshSpinning in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Both colours are replaced by applyThemeColors; the inactive one is later a blend of the
	 * toolbar colour and the active one.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * The activity's own list. It can be swapped for the service's instance in onServiceConnected,
	 * or for the manager's imported list when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
	 * arrives.
	 */
	private Playlist playlist;
	private PlaybackTimer positionPoller;

	/**
	 * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; most UI
	 * paths test it for null before use.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set while a bindService call is outstanding, so a second onStart does not issue another bind
	 * before onServiceConnected; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Each receiver is non-null exactly while it is registered with broadcastManager: it is
	 * created and registered in onStart, then unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * needsRefreshAction decides whether the refresh menu item is kept, and playlistExpandable
	 * whether the list comes from the playlist manager. Both are saved and restored so a rotation
	 * does not recompute them mid-load.
	 */
	private boolean needsRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Records that a spinner was requested while no refresh menu item existed yet;
	 * onCreateOptionsMenu starts it once the item is available. It is saved under
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	private boolean retainedInstance;
	/**
	 * Stays -1 unless onCreate can read the default display's rotation.
	 */
	private int displayRotation = -1;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * The item whose track info is being fetched. It is parcelled under "GettingTrackInfo", so
	 * after recreation onCreate treats a fetch as pending, and dialog 3's prepare step restarts
	 * the fetch for it.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch. It is cancelled and nulled in onDestroy and when the progress
	 * dialog is cancelled; completion handlers null it before showing results.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Written by ShoutcastInfoCompleteListener.onError and read by isDifferentFromLastBad; when a
	 * live stream's URL equals it, no fetch is started and empty info is shown. It is saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadUrl;

	/**
	 * These flags gate which context-menu and options-menu entries appear and whether their
	 * actions run; all start true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;

	/**
	 * Flipped on every blinker tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that constructed the
	 * activity; the dialog updates are posted through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * At most one sync pass is kept: syncCache cancels the previous task before starting a new
	 * one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" launch extra on first creation only. Whichever
	 * of setupTrackList or onServiceConnected first has both a playlist and a bound service plays
	 * that track and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Sends the manager an EXPAND request built from the same playlist key, current modes and
	 * class-name id used in onCreate. It passes the four resource array ids and the JSON filename;
	 * the outcome returns as PLAYLIST_EXPANDED or as an ERROR broadcast with a status.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent =
			new Intent("com.brirotec.touba.Audio176748.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio176748_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio176748/playlist_58";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		// The expander's playlist is published through the manager's static setter before the
		// service is started, so it is already in place when the EXPAND intent is handled.
		Audio176748_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio176748_track_files);
		expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio176748_track_titles);
		expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio176748_track_descriptions);
		expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio176748_track_types);
		expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio176748_playlist.json");
		expandPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		// Shows the spinner now if the refresh item exists, otherwise marks it for when the menu
		// is built; the expanded and error broadcasts stop it.
		toggleRefreshAnimation();
	}


	/**
	 * Reconciles each track's cache entry with the file on disk and with the player's live state,
	 * off the main thread. It returns a Boolean saying whether anything changed; onPostExecute
	 * then redraws the list. syncCache sets the activity reference before execute, and
	 * doInBackground reads that activity's fields directly.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio176748 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] args) {

			// Becomes true whenever any cache entry is changed, and is returned as the task
			// result.
			boolean needsUi = false;

			if (activity.playlist != null && activity.cacheService != null) {

				// When caching is disabled the file check below is skipped. An entry marked
				// downloaded is then always cleared, and one in DOWNLOADED state is always reset
				// to NONE.
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With the player bound, playing and streaming states are also checked against the
				// actual player; without it, only the file checks in the else branch run.
				if (activity.audioService != null) {
					// When the service holds another playlist, the current item is
					// AudioItem.empty(), so isCurrentItem is false for every track here and no
					// track is given a live playback state.
					boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playlistCurrentItem = currentPlaylistPlaying
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String streamUrl = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(playlistCurrentItem);
							// Only tracks that already have a cache entry are reconciled, so
							// getItem below is only called for URLs the cache knows.
							if (activity.cacheService.hasCacheEntry(streamUrl)) {
								CacheItem infoItem = activity.cacheService.getItem(streamUrl);
								// Example: keepCached is true, fileName is "a.mp3" and getFilePath
								// yields a path with no file. Then needsRepair becomes true and
								// setDownloaded(url, false) clears the flag. With an empty
								// fileName, needsRepair stays true as well.
								if (infoItem.downloaded) {
									// the entry is marked as cached, but if the file is gone mark it as not cached
									boolean needsRepair = true;
									if (keepCached) {
										if (activity.cacheService != null) {
											if (infoItem.fileName != null && infoItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getFilePath(infoItem.fileName));
												needsRepair = !cacheFile.exists();
											}
										}
									}
									if (needsRepair) {
										activity.cacheService.setDownloaded(streamUrl, false);
										needsUi = true;
									}
								}
								else if (infoItem.state == CacheItem.CacheState.DOWNLOADED) {
									// the entry is marked as DOWNLOADED, but if the file is gone mark it as not cached
									boolean canBeRepaired = false;
									// The opposite case: the state says DOWNLOADED but the flag is
									// false. An existing file restores the flag, a missing one
									// resets the state to NONE, and the list is redrawn either
									// way.
									if (keepCached) {
										if (activity.cacheService != null) {
											if (infoItem.fileName != null && infoItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getFilePath(infoItem.fileName));
												canBeRepaired = cacheFile.exists();
											}
										}
									}
									if (canBeRepaired) {
										activity.cacheService.setDownloaded(streamUrl, true);
									}
									else {
										activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
									}
									needsUi = true;
								}

								// Uses the state captured in infoItem at the start of this
								// iteration.
								CacheItem.CacheState state = infoItem.state;
								// With auto-download on, QUEUED entries are started here, but only
								// for downloadable tracks that are not live streams.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(playlistItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// if the status is PLAYING or STREAMING but this track is not playing, fix it
									if (!currentPlaylistPlaying || !isCurrentItem) {
										// A stale PLAYING or STREAMING mark on a track the player
										// is not on becomes STOPPED.
										activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.STOPPED);
										needsUi = true;
									}
								}
							}
							// Runs even when the track has no cache entry: the current track's
							// status follows the player, with STREAMING or PLAYING while it plays
							// and PAUSED while paused. When the player is stopped the status is
							// left unchanged.
							if (currentPlaylistPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.PLAYING);
									}
									needsUi = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.PAUSED);
									needsUi = true;
								}
							}
						}
					}
				}
				else {
					// Same file checks as above, without any playback-state fixes because there is
					// no player to compare with.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String streamUrl = item.uri;
							if (activity.cacheService.hasCacheEntry(streamUrl)) {
								CacheItem infoItem = activity.cacheService.getItem(streamUrl);
								if (infoItem.downloaded) {
									// the entry is marked as cached, but if the file is gone mark it as not cached
									boolean needsRepair = true;
									if (keepCached) {
										if (activity.cacheService != null) {
											if (infoItem.fileName != null && infoItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getFilePath(infoItem.fileName));
												needsRepair = !cacheFile.exists();
											}
										}
									}
									if (needsRepair) {
										activity.cacheService.setDownloaded(streamUrl, false);
										needsUi = true;
									}
								}
								else if (infoItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean canBeRepaired = false;
									if (keepCached) {
										if (activity.cacheService != null) {
											if (infoItem.fileName != null && infoItem.fileName.length() > 0) {
												File cacheFile = new File(activity.cacheService.getFilePath(infoItem.fileName));
												canBeRepaired = cacheFile.exists();
											}
										}
									}
									if (canBeRepaired) {
										activity.cacheService.setDownloaded(streamUrl, true);
									}
									else {
										activity.cacheService.setStatus(streamUrl, CacheItem.CacheState.NONE);
									}
									needsUi = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return needsUi;
		}

		@Override
		protected void onPostExecute(Object input) {
			// doInBackground always returns a Boolean, so this cast holds.
			boolean needsUi = (Boolean) input;
			// A task cancelled by a newer syncCache call or by onStop does not touch the adapter.
			if (!isCancelled()) {
				if (needsUi) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}

		}
	}


	/*
	========================================================================
	   Receivers
	========================================================================
	*/

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// cache broadcasts need no handling here
		}
	}

	/**
	 * Drops every broadcast while the service holds a different playlist, so playback of another
	 * list cannot change these controls or the list's rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.brirotec.touba.extra.STATE");
					intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
					// valueOf throws when the extra is missing or does not name a PlaybackState
					// constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// Playing refreshes duration, position and title, shows the pause button
						// and stops the blinking.
						case Playing: {
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							resetBlink();
							break;
						}
						// Preparing shows the service's now-playing text and zeroes the progress
						// before any position is known.
						case Preparing: {
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							resetBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}
						// Paused shows the play button and starts flashing the current time.
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						}
						// onStop clears seekBar, so it may be null here and is looked up again
						// before being zeroed.
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							resetBlink();
							// The title is blanked on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							break;
						}
						default:
							break;
					}
					// Every state change redraws the rows, which show per-track state;
					// recyclerView is set in onCreate.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 and is in the same units as the seek
						// bar's max, which refreshPlaybackUi sets from getDuration.
						int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					}
				}
				else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no_track string. A real text that
					// arrives while the service is stopped is replaced by "" unless the title
					// currently shows no_track; for example, a stopped service with statusText
					// "Song A" leaves the title blank.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitleText(nowPlayingText);
				}
				else if (!"com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)
						&& "com.brirotec.touba.broadcast.ERROR".equals(action)) {
					// Only the ERROR action reaches this branch; TRACK_CHANGED broadcasts pass
					// through without effect. A null message leaves the title as it is.
					String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}


	/**
	 * Reports the outcome of SetRingtoneService. The type defaults to 1,
	 * RingtoneManager.TYPE_RINGTONE. getSoundTypeName throws for any type other than ringtone,
	 * notification or alarm.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
			if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set, getSoundTypeName(type)));
			}
			else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
				showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded list replaces the current one, a
	 * missing file triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Decided before playlist is replaced, so it compares the service's list with the old
			// local one; a service with no playlist also counts.
			boolean syncAudioService = false;
			if ("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// if the audio service is playing the old playlist, hand it the new one
				// once it has been loaded and synced
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						syncAudioService = true;
					}
				}
				// Read before the swap so the imported list takes on the current modes rather than
				// whatever it was saved with.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist importedPlaylist = Audio176748_PlaylistManager.getCurrentPlaylist();
				if (importedPlaylist != null) {
					playlist = importedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// Runs before the UI is rebuilt so the new list already carries the service's
					// current track and playback state when the rows are drawn.
					syncServicePlaylist(playlist);

					// now update the ui
					setupTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the loaded path saves straight away; the EXPAND request asked the
					// manager to save after expanding.
					savePlaylistState();

					// When the service was on the old version of this list, it gets the new
					// instance and starts from position 0.
					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list exists, so it is built by expanding the resource arrays, which
				// starts the spinner.
				expandPlaylist();
			}
			else if ("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// if the audio service is playing the old playlist, hand it the new one
				// once it has been loaded and synced
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
						syncAudioService = true;
					}
				}
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist importedPlaylist = Audio176748_PlaylistManager.getCurrentPlaylist();
				if (importedPlaylist != null) {
					playlist = importedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);

					// now update the ui
					setupTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stops the spinner even when no list could be imported.
				stopRefreshAnimation();
			}
			else if (!"com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brirotec.touba.Audio176748.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status string that names no PlaylistStatus constant;
					// only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	// Hands the new playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until the service is bound.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.sync();
				// Callers assign playlist = newPlaylist just before the call, so this compares the
				// service's list with the new one. When the two already match, the track index is
				// left alone.
				if (!serviceList.matches(playlist)) {
					// The service is on a different playlist: it keeps its list and nothing is
					// handed over.
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is reused on the new list only while it still points at
					// the item the service is playing.
					int trackIndex = serviceList.getCurrentIndex();
					// Example: the service is at index 3 but the item at 3 changed after an
					// expansion. The item is then searched for in the new list, then its URI; if
					// both searches give -1, the index is not set.
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						// the service track is not valid, so look it up by item and then by stream url
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the playing or paused state so the rows of the new list show it.
				newPlaylist.playbackState = audioService.getState();
			}

			// Reached whenever a service is bound, except after the early return above.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected final void applyColors(int backgroundColor, int iconColor) {

		// -1 keeps the existing accent colour; the icon colour is applied in either case.
		if (backgroundColor != -1) {
			accentColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(accentColor);
			}
		}

		// An iconColor of -1 makes applyThemeColors derive the colour from the toolbar theme.
		applyThemeColors(iconColor);
	}


	@Override
	public final void onCreateItemContextMenu(ContextMenu theMenu, int trackIndex) {

		// Each entry uses the track index as its item id and the action as its group id;
		// onContextItemSelected switches on the group. Groups 1 to 4 set sounds or share, 6 shows
		// info, and 11 to 19 control caching and playback.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				theMenu.setHeaderTitle(item.title);
				// Cache and playback entries appear only when the cache service is bound and the
				// track is downloadable and not a live stream.
				theMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				// Cache entries follow the item's copy: play or delete it, cancel it while it
				// downloads, otherwise stream or download it.
				if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
					CacheItem cacheItem = cacheService.getItem(item.uri);
					if (cacheItem.downloaded) {
						theMenu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
						theMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
					}
					else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						theMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play_stream);
						theMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					else {
						theMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play_stream);
						theMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						theMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					}
					// Pause and stop are offered only for the current track of the list the
					// service holds, and pause only while it is playing.
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						if (audioService.isPlaying()) {
							theMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						theMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					theMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				// A valid index whose item is null still gets a header, followed by the sound and
				// share entries below.
				theMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a device that reports a phone type.
			if (ringtoneAllowed && isCellularPhone()) {
				theMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				theMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				theMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				theMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}

		}

	}

	@Override
	public final String[] getActivityClasses() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared gate allows them for the key "none".
		return adChecker.isAllowed(Audio176748.this, "none");
	}


	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityTitle() {

		return getString(R.string.Audio176748_activity_title);
	}

	@Override
	public final void reloadAds() {

		super.reloadAds();

		AdManager.loadContentAd(Audio176748.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public final void onItemClick(int trackIndex) {

		// Negative positions from the adapter are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getEventName();
		getString(R.string.Audio176748_activity_title);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Steps run in order: inflate the controls and wire the buttons, set up the list, restore
		// saved state, read the autoplay extra, then obtain the playlist, and finally apply the
		// volume stream, ads, rotation and colours.
		super.onCreate(savedInstanceState);

		//
		// Get a LocalBroadcastManager to use for our broadcasts
		//

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio176748_activity_title);

		//
		// Initialize the music controls
		//

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {

			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id given in its own layout file.
			stub.setInflatedId(ViewStub.NO_ID);
			View layout = stub.inflate();
			if (layout == null) {
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// recyclerView is used without null checks in several places, so the layout must contain
		// this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// isRecreating separates a configuration change, with saved state, from a fresh launch.
		boolean isRecreating = (savedInstanceState != null);
		boolean trackInfoPending;

		if (isRecreating) {
			// trackInfoPending is true when the info dialog was open or a fetch was still running;
			// it selects the load's maximum age below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			// A parcelled pending item means a fetch was interrupted; dialog 3's prepare step
			// restarts it when the dialog is shown again.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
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
				// Puts the saved title back on screen before the service is bound.
				setTrackTitleText(statusText);
			}

			// Restoring these keeps a load or expansion that is in flight from being started again
			// after rotation.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Extras are read only on first creation, so rotating the screen does not replay the
		// autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading, its broadcast will deliver the list; otherwise a
		// load is requested or the list is built here.
		if (!Audio176748_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio176748_track_types,
				R.array.Audio176748_track_files);

			if (playlistExpandable) {
				needsRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. While the info dialog is open or a
				// fetch is pending, 0 is passed instead.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				requestPlaylistLoad(maxAge);
			}
			else {
				// A non-expandable list is built synchronously from the four arrays with the same
				// key and modes, and the list is shown at once without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio176748/playlist_58";
				Playlist.PlaylistExpander arrayExpander = expander.fromResources(this,
						R.array.Audio176748_track_files,
						R.array.Audio176748_track_titles,
						R.array.Audio176748_track_descriptions,
						R.array.Audio176748_track_types);
				arrayExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				arrayExpander.shuffleMode = getShuffleMode();
				arrayExpander.repeatMode = getRepeatMode();
				arrayExpander.playlistId = getClass().getName();
				playlist = arrayExpander.build();
				setupTrackList();
			}
		}
		else {
			if (!isRecreating) {
				// While loading, the flags are computed only on a fresh launch; after recreation
				// the restored values stand.
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio176748_track_types,
						R.array.Audio176748_track_files);
			}
			if (Audio176748_PlaylistManager.isExpanding(this)) { // an expanded broadcast will stop the animation
				toggleRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation when the display can be read.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display currentDisplay = wm.getDefaultDisplay();
		if (currentDisplay != null) {
			displayRotation = currentDisplay.getRotation();
		}

		// -1 asks applyThemeColors to derive the icon colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDestroy() {

		// onSaveInstanceState has already stored pendingItem by now, so clearing it here does not
		// lose a pending fetch across recreation.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}


	@Override
	protected void onUserLeaveHint() {
		// deliberately does not call the super class
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Reads the row index from this activity's own preferences file, defaulting to the top
			// row.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListScroll() {
		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
		// case is stored as 0.
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Also records the playback state name and current index beside the scroll
						// position, written synchronously by commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache() {
		// cancel(true) only marks the old task; it checks isCancelled on every track and skips its
		// redraw once cancelled.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// The activity reference must be set before execute because doInBackground reads it.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void setupTrackList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, with this activity as context and as both listeners; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio176748));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll restore and cache sync run on every call, before any autoplay.
		restoreListScroll();
		syncCache();
		if (playlist != null && audioService != null) {
			// The rest runs only when a playlist exists and the service is bound; otherwise
			// onServiceConnected handles autoplay later.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped OR (paused AND a different
				// playlist). A service paused on this same list is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				// The request is consumed even when the condition blocked playback.
				autoPlayTrack = -1;
			}
			else {
				// Returns early without a pending autoplay.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}


	@Override
	public void onStart() {

		super.onStart();

		// Refreshed on every start; the binding itself always passes player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// first, make sure the audio service is running

		if (!serviceBound && !serviceBinding) {
			// Set before bindService so a repeat onStart does not bind again while the connection
			// is outstanding.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.brirotec.touba.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// The cache binding is tracked on its own and only marked bound once connected.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register a receiver for audio service broadcasts

		if (audioServiceReceiver == null) {
			IntentFilter filter;
			// Covers state, now-playing text, position, track change and error broadcasts from the
			// audio service.
			filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register a receiver to handle the SetRingtone service completion

		if (ringtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register a receiver for playlist manager broadcasts

		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirotec.touba.Audio176748.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the idle state until the service connection arrives and refreshes again.
		refreshPlaybackUi();

	}


	/**
	 * Connection to the cache service. On connect it selects the cache files and starts a sync
	 * pass; on disconnect it clears the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// These calls run before syncCache, so the sync pass starts after the cache file has
			// been chosen.
			cacheService.selectFile("audio_cache.dat");
			cacheService.prefetch("Audio176748_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			positionPoller = null;
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The service object is taken from the binder's serviceRef, so AudioService must
			// return a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// When the service is paused on this list, the current time starts flashing straight
			// away.
			if (audioService != null && isCurrentPlaylistPlaying()) { // make sure the playlists are the same
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives the local list without autoplay. A service on another
				// non-empty list is left alone in both branches.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// the service playlist is either null or empty, so give it the playlist we already loaded
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// For the same list, the service's instance replaces the local one so both
					// share a current index and playback state.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// A launch-time autoplay request waiting for the service is carried out here and
				// consumed.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The icons use the saved modes, which take priority over either playlist's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};


	private String getSoundTypeName(int type) {

		// Maps RingtoneManager types to display names; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}


	private void applyThemeColors(int color) {

		// With -1 the active colour is the contrast colour of the toolbar theme's colour; without
		// a toolbar theme attribute, it keeps its previous value.
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getThemeColor(this, themeResId);
				color = ThemeUtils.getContrastColor(color);
				activeIconColor = color;
			}
		}
		else {
			activeIconColor = color;
		}

		// The inactive colour equals the active one unless a toolbar theme exists, in which case
		// it is a blend of that theme's colour and the active colour.
		inactiveIconColor = activeIconColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			int colorPrimary = ThemeUtils.getThemeColor(this, themeResId);
			inactiveIconColor = ThemeUtils.blendColor(colorPrimary, activeIconColor);
		}

		// Play, pause, previous, next, title and both time labels take the active colour.
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeIconColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeIconColor);
		}

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start out inactive; updateShuffleIcon and updateRepeatIcon recolour
		// them for the current mode.
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeIconColor);
		}

	}


	private void updateShuffleIcon(Playlist.ShuffleMode mode) {

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = inactiveIconColor;
			// Only SHUFFLE uses the active colour; it keeps whatever drawable the button already
			// has.
			switch (mode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				}
				case SHUFFLE: {
					color = activeIconColor;
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color = inactiveIconColor;
			// ONE_TRACK gets the repeat-one drawable; both repeat modes use the active colour and
			// OFF the inactive one.
			switch (mode) {
				case OFF: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				}
				case ONE_TRACK: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				}
				case ALL_TRACKS: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				}
			}
			// This filter replaces any filter set inside the switch.
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing and while the service holds this list; with another
		// list playing, the play button stays visible here.
		boolean showPause = playing && isCurrentPlaylistPlaying();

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


	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	/**
	 * Updates position and time once, then posts itself again after 1000 ms only while the service
	 * is still playing, so the loop stops on its own. refreshPlaybackUi starts it.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; then the label reads "0:00"
					// and setProgress clamps -1 to 0.
					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	private void setTrackTitleText(String text) {

		// statusText is recorded even when the view cannot be found, so it can still be saved and
		// compared.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Each tick toggles the current-time label; resetBlink stops the timer and leaves the label
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings grant, so it is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager counts
		// as a phone.
		boolean result = (telephonyManager == null || telephonyManager.getPhoneType() != 0);
		return result;
	}

	private void refreshPlaybackUi() {

		// Looked up afresh on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only while the service is bound and holds this list; otherwise
			// everything shows the idle state.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when no meaningful title is shown: no view
					// yet, no text, or the no_track text.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitleText(trackTitle);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1) {
						String timeString = TimeFormatter.format(total);
						setTotalTimeText(timeString);
					}
					else {
						setTotalTimeText("0:00");
					}

					// Restarts the once-a-second position ticker when playback is running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								// A drag while the service holds this list seeks the player; the
								// time label follows the thumb either way.
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(newPosition);
								}
								String timeString = TimeFormatter.format(newPosition);
								setCurrentTimeText(timeString);
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Idle state: disabled bar, zero times, no_track title, no blinking, and the list
				// redrawn to clear row states.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetBlink() {

		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private boolean isCurrentPlaylistPlaying() {
		// True means the service has this same playlist loaded, whether or not it is playing.
		boolean result = true;
		if (audioService == null || playlist == null) {
			result = false;
		}
		else {
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.isSamePlaylist(servicePlaylist);
		}
		return result;
	}

	private void savePlaylistState() {
		// Publishes the current list through the manager's static setter, then asks the manager
		// service to write it to the JSON file.
		Intent saveIntent = new Intent("com.brirotec.touba.Audio176748.PlaylistManager.action.SAVE",
			null,
			this,
			Audio176748_PlaylistManager.class);
		saveIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio176748_playlist.json");
		Audio176748_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void requestPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent("com.brirotec.touba.Audio176748.PlaylistManager.action.LOAD",
			null,
			this,
			Audio176748_PlaylistManager.class);
		loadIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio176748_playlist.json");
		// The manager receives the age limit in milliseconds together with the filename to load.
		loadIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private boolean isDifferentFromLastBad(String streamUrl) {
		// A null URL gives false, so no fetch starts. Example: if lastBadUrl is "u1", then "u2"
		// gives true and "u1" gives false.
		boolean result = streamUrl != null && !streamUrl.equals(lastBadUrl);
		return result;
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The local index moves even when playback cannot start below.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;

		// Without an adapter item or a bound service nothing is sent.
		if (track == null || audioService == null) {
			return;
		}

		// The service receives this list and starts from position 0 with autoplay off, then the
		// PLAY intent names the track.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);

		// start the audio service
		startService(playIntent);

		// Cleared so the next title update looks the view up again.
		trackTitleView = null;

		// When not bound yet, the play intent is also used for binding, and onServiceConnected
		// refreshes the UI.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackUi();
		}

	}


	@Override
	public void onClick(View viewObj) {

		if (viewObj == null) {
			return;
		}

		// Each id maps to one transport or mode action; unknown ids do nothing.
		final int id = viewObj.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Plays the list's current index, or index 0 when there is no list.
			int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
			playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

			startService(playIntent);

			getEventName();
			getString(R.string.Audio176748_activity_title);
		}
		else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
		else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		else if (id == R.id.prev) {

			// Previous and next go to the service while it holds this list; otherwise only the
			// local cursor moves and the rows are redrawn.
			if (isCurrentPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio176748.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(Audio176748.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode currentMode = getShuffleMode();
			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
			}
			else {
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentMode = getRepeatMode();
			// Each click steps the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			switch (currentMode) {
				case OFF: {
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				}
				case ONE_TRACK: {
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				}
				case ALL_TRACKS: {
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem theMenuItem) {

		// The item id carries the track index set in onCreateItemContextMenu; -1 marks an item
		// this screen did not create.
		int trackIndex = theMenuItem.getItemId();

		if (trackIndex == -1) {
			return super.onContextItemSelected(theMenuItem);
		}


		// The group id carries the action.
		int group = theMenuItem.getGroupId();
		switch (group) {
			case 1: {  // set phone ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						// The first argument of requestStorageAndSetSound is the request code
						// (1, 2 or 3) and the second is the track index. The index travels in
						// pendingTrackIndex until startSetRingtone receives it as its first
						// argument.
						requestStorageAndSetSound(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}
			case 2: { // set notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}
			case 3: { // set alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}
			case 4: { // share
				if (shareAllowed) {
					Intent intent = null;

					// buildNowPlayingText wraps its result in the listening_to format; the
					// station-name text is used only when that result is empty.
					String text = "";
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							text = buildNowPlayingText(item);

							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			}
			case 6: { // show track information
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						pendingItem = item;
						// showDialog(3) opens the progress dialog, and its prepare step starts the
						// fetch for pendingItem.
						showDialog(3);
					}
				}
				break;
			}
			case 11: { // download to cache and play when done
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							// Builds a PLAY intent for the service, naming the track, the playlist
							// id, the manager prefix and the title. It is wrapped in a
							// PendingIntent and handed to the cache download as its autoplay
							// action.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent updateServiceIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
							updateServiceIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
							updateServiceIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								updateServiceIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							updateServiceIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
								Audio176748_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								updateServiceIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
							}
							Intent loadIntent = Audio176748_PlaylistManager.createLoadIntent(this, "Audio176748_playlist.json");
							// Each PendingIntent gets a fresh request code from IdGenerator,
							// because PendingIntent.getService otherwise returns an existing one
							// for an equal intent, keeping its old extras.
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							updateServiceIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							// A null PendingIntent leads to the error toast below instead of a
							// download.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, updateServiceIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									// A bound cache service downloads directly; otherwise an
									// explicit DOWNLOAD intent carries the URI, the autoplay flag
									// and the same PendingIntent.
									cacheService.download(item.uri, false, true, pendingIntent);
								}
								else {
									// without a bound cache service, start one to perform the download
									Intent serviceIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
									serviceIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(serviceIntent);
								}
								getEventName();
								getString(R.string.Audio176748_activity_title);
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;
			case 12: { // start download to cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(item.uri);
							}
							else {
								// without a bound cache service, start one to perform the download
								Intent serviceIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
			}
			break;
			case 13: { // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
			}
			break;
			case 14:
			case 15: {
				// Groups 14 and 15, play the download and play the stream, both start the track
				// through the service.
				playTrackAt(trackIndex);
				getEventName();
				getString(R.string.Audio176748_activity_title);
			}
			break;
			case 16: {
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the current track of the list the service holds.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			break;
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			break;
			case 18: {
				if (audioService != null && playlist != null) {
					// needsUi limits the redraw to cases where something was reset.
					boolean needsUi = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							// The current track seeks to 0, and its saved cache progress is zeroed
							// too.
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						needsUi = true;
					}
					else if (cacheService != null) {
						// For any other track, only the saved progress in the cache is zeroed.
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						needsUi = true;
					}
					if (needsUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: { // remove from cache (delete)
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Deletion goes through a started DELETE intent when the cache service is
						// not bound.
						if (cacheService == null) {
							// without a bound cache service, start one to perform the delete
							Intent serviceIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
							serviceIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
							startService(serviceIntent);
						}
						else {
							cacheService.deleteCachedFile(item.uri);
						}
					}
				}
			}
			break;
			default: {
				// Unknown groups go to the base class; every handled group returns true below.
				return super.onContextItemSelected(theMenuItem);
			}
		}

		return true;
	}

	private void startSetRingtone(int trackIndex, int type) {

		// Checks run in order: storage mounted, a playlist, a valid index with an item, not a live
		// stream, then for ringtones a phone. The first failure shows a toast and stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams have no file to install as a sound.
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Type 1 is RingtoneManager.TYPE_RINGTONE, which is only allowed on devices with a phone
		// type.
		if (!isCellularPhone() && type == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The service receives the item, the playlist's folder and the type, and replies through
		// SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The request is held in the pending fields until the settings screen returns.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The system write-settings screen for this package is opened with
								// request code 50, handled in onActivityResult.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.brirotec.touba"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// The negative button and any other button clear the pending
								// request.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void requestStorageAndSetSound(int requestCode, int trackIndex) {

		// The pending fields carry the request through the permission dialog until
		// onRequestPermissionsResult reads them.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without the storage permission, either a rationale dialog or the system prompt is shown,
		// and the sound is set later in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The pending code, 1 to 3, doubles as the permission
										// request code, so the result can be routed by it.
										ActivityCompat.requestPermissions(Audio176748.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// With the permission already granted, the sound is set at once and the pending fields
			// are cleared.
			switch (requestCode) {
				case 1: {
					// pendingTrackIndex holds the track index here, so the argument order matches
					// startSetRingtone(trackIndex, type). Request codes 1, 2 and 3 map to
					// ringtone, notification and alarm sounds.
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Codes 1 to 3 map to ringtone, notification and alarm; the sound is set only if the first
		// result is a grant.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending fields are cleared for every result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The result code is ignored; the permission is checked again directly.
			case 50: {
				if (canWriteSettings()) {
					// With write settings now granted, the request moves on to the
					// storage-permission step.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
		// remote item appends a space and its URI.
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Inside the parentheses artist, album and year follow that order, separated by ",
				// ", and missing parts are skipped.
				if (hasArtist || hasAlbum || hasYear) {
					result = title + " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					}
					else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					}
					else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				else {
					result = title;
				}
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// Without a title, the URI alone is used.
				result = item.uri;
			}
		}

		// Always returns the listening_to format, even with an empty string when the item is null.
		result = getString(R.string.listening_to, result);

		return result;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button code; back or
		// outside taps go to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}


	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Empty or null messages are ignored; the toast is created once, then only its text
			// changes.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu itemSource) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, itemSource);

		// The share action is pinned to the toolbar with its icon, or removed from the menu
		// entirely.
		if (shareActionAllowed) {
			MenuItem shareItem = itemSource.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			itemSource.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists.
		if (needsRefreshAction) {
			refreshMenuItem = itemSource.findItem(R.id.refresh);
			// refreshSpinning is restored after rotation, so the spinner is restarted once the
			// item exists.
			if (refreshSpinning) { // the menu is regenerated when changing orientation, so restart the animation
				toggleRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			itemSource.removeItem(R.id.refresh);
		}

		// Calls the base class's createOptionsMenu with the inflater and the menu, and returns its
		// result.
		return super.createOptionsMenu(inflater, itemSource);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();

				// The checked radio item follows the saved mode: off for SEQUENTIAL, on for
				// anything else.
				int modeItemId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleModeSubMenu.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				// OFF and any unlisted mode check the repeat-off item.
				int modeItemId = R.id.repeat_mode_off;
				switch (currentMode) {
					case ONE_TRACK: {
						modeItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						modeItemId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem modeItem = repeatModeSubMenu.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Shuffle items leave handled false, so the base class also receives them.
		boolean handled = false;
		switch (itemId) {

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			case R.id.share: {
				String text = "";

				// if the audio service has a track, use its now playing text
				if (audioService != null && audioService.hasTrack()) {
					// Uses the service's now-playing text unless it is empty or the no_track text;
					// a remote current item adds its URI.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the list's current item is described instead.
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				// The final fallback names the station for sourceId.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
				}

				// create and start the send intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.goto_current_track: {
				// Always answers with the no-current-track toast.
				Toast.makeText(Audio176748.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Saves the scroll position before expanding so the list can return to it when the
				// expanded list is shown.
				saveListScroll();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio176748_activity_title);
				handled = true;
				break;
			}
		}

		// Items this class handled return true; everything else is offered to the base class.
		if (handled) { // handled by this derived class
			return true;
		}
		else {
			handled = super.onOptionsItemSelected(item);  // try the base class
		}
		if (handled) { // handled by a base class
			return true;
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog result;

		switch (id) {
			case 2: { // display track info
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				result = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case 3: { // get track info progress
				// An indeterminate progress dialog stays up while a fetch runs; completion
				// handlers remove it.
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling removes the dialog so the next showDialog(3) builds it anew.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, so case 3 starts a new fetch each time the progress dialog is
		// shown.
		switch (id) {
			case 2: {
				// Filled only while showingTrackInfo is set.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty title shows the track_has_no_title text.
						String title =
							(trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title);

						titleTextView.setText(title);
					}
					// artist
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, rule and text are shown together when its value is
					// non-empty and hidden together otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					// album
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					// year
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					// shoutcast
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// description
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied only when a description exists.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog's layout pass.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: { // start fetching the track info in the background
				// A null pendingItem, for example after recreation without a fetch, only removes
				// the progress dialog.
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose URL failed last time skips the fetch and shows empty
						// Shoutcast info.
						boolean showDialog = isDifferentFromLastBad(item.uri);
						if (showDialog) {
							pendingItem = item;
							ShoutcastInfoCompleteListener listener = new ShoutcastInfoCompleteListener(item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							// ShoutcastInfo.empty() tells showTrackInfoDialog to show no station
							// statistics.
							showTrackInfoDialog(item, ShoutcastInfo.empty()); // default track info
						}
					}
					else {
						// Non-live items fetch tags from a bundled asset or from the stream URL.
						pendingItem = item;
						AssetInfoCompleteListener listener = new AssetInfoCompleteListener(item);

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;
							try {
								String fileName = item.uri;

								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens the uri alone.
								String prefix = playlist != null ? playlist.folder : null;
								if (prefix != null && !"".equals(prefix)) {
									fileName = prefix + "/" + fileName;
								}

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								// If the asset cannot be opened, the dialog falls back to the
								// item's title and description with empty tags.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									// Posted so the dialogs are changed after onPrepareDialog has
									// returned.
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}

					}
				}
				else {
					// The removal is also posted, for the same reason.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Everything saved here is read back in onCreate rather than in onRestoreInstanceState.
		super.onSaveInstanceState(outState);

		// Only an ongoing fetch stores an item; onCreate then treats the dialog as pending.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored offset is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The refresh and load flags are saved so a rotation mid-load does not start another load.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	class ShoutcastInfoCompleteListener implements MetadataFetchTask.Listener {

		private AudioItem item;

		ShoutcastInfoCompleteListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onShoutcastInfo(ShoutcastInfo info) {
			// Successful Shoutcast info goes straight to the shared dialog builder.
			showTrackInfoDialog(item, info);
		}

		@Override
		public void onError(String url, int errorCode) {
			// Only error codes -3 and -1 record the URL as the last bad one.
			if (errorCode == -3 || errorCode == -1)
				lastBadUrl = url;
		}
	}

	class AssetInfoCompleteListener implements TrackInfoTask.Listener {

		private AudioItem item;

		AssetInfoCompleteListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onTrackInfo(final String title, final String album, final String artist, final String year) {
			// Clears the task and item at once so a later recreation does not restart the fetch.
			metadataTask = null;
			pendingItem = null;
			if (handler != null) {
				// Results are posted to the handler before the dialogs are touched.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);

						// A missing tag falls back to the item title and blank artist, album and
						// year.
						String trackTitle = title != null
								? title : item.title;

						trackInfoTitle = trackTitle;
						trackInfoShoutcast = "";
						trackInfoArtist =
								artist != null ? artist : "";
						trackInfoAlbum =
								album != null ? album : "";
						trackInfoYear =
								year != null ? year : "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}
	}

	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		// Clears the fetch state first, as the asset listener does.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// title
					String shoutcastMetadata = "";
					// Compares by reference with ShoutcastInfo.empty(), so only that shared object
					// counts as no info.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// A non-empty song title goes under the item title, separated by two line
						// breaks.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Any non-zero status shows as online and 0 as offline.
						String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String max = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						// The statistics text joins status, listeners, peak, maximum and bitrate,
						// one per line.
						shoutcastMetadata =
							status + newLine +
							listeners + newLine +
							peak + newLine +
							max + newLine +
							bitrate;
					}
					else {
						trackInfoTitle = item.title;
					}

					// Live streams have no artist, album or year, so those sections are hidden.
					trackInfoShoutcast = shoutcastMetadata;

					// artist
					trackInfoArtist = "";

					// album
					trackInfoAlbum = "";

					// year
					trackInfoYear = "";

					// description
					trackInfoDescription = item.description;

					// A new dialog always starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}


	private SharedPreferences getPrefs() {
		// A file shared across the app by this name, separate from the per-activity file that
		// holds the scroll position.
		return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved value wins; readSavedShuffleMode returns SEQUENTIAL when nothing is stored, so
		// the fallbacks run only without preferences.
		Playlist.ShuffleMode result = readSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				}
				else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		// Shuffles the local list when shuffle is switched on.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's list is shuffled only when its order differs from the local list, so a
		// list the service shares is not shuffled twice.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle = true;
				// hasSameOrder being true means the service already has the local list's order.
				if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
					shouldShuffle = false;
				}
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		// The mode is stored under "PLAYLIST_MODE" so later reads prefer it over either playlist.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = readSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				}
				else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}
		return result;
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// The service is told directly, and the local list is updated separately.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		// The repeat mode is stored under "REPEAT_MODE" and read first by getRepeatMode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to OFF; valueOf throws if the stored text is not a RepeatMode name.
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeString);
		}
		return result;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to SEQUENTIAL; valueOf throws if the stored text is not a ShuffleMode name.
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeString);
		}
		return result;
	}

	@Override
	public void onPause() {
		// The scroll position is saved whenever the screen loses focus.
		super.onPause();
		saveListScroll();
		retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to this screen, an expandable list is brought back into line with the
		// manager's last recorded status.
		if (playlistExpandable) {

			AdManager.refresh();

			// EXPANDED expands again; SAVED reloads the file with a one-day age limit; other
			// statuses do nothing.
			PlaylistStatus status = Audio176748_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the list unless the manager is already saving.
		if (playlistExpandable && !Audio176748_PlaylistManager.isSaving(this)) {
			savePlaylistState();
		}

		// stop the cache sync task
		if (cacheSyncTask != null) {
			// The running sync pass is cancelled, and onStart starts a new one once the cache
			// reconnects.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound) {
			// Unbinding here matches the bind in onStart; both flags are reset so the next onStart
			// binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister receivers

		if (audioServiceReceiver != null) {
			// The receivers are unregistered and nulled so onStart registers fresh ones.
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

		// The views are cleared so the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;
		// Also clears refreshSpinning, so a spinner is not restarted after the screen returns.
		stopRefreshAnimation();
	}

	private void stopRefreshAnimation() {

		// Removes the spinner action view and clears the deferred flag.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	private void toggleRefreshAnimation() {

		// With the item present, the spinner layout becomes its action view at once and the
		// deferred flag is cleared.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else {
			// Without the item yet, the spinner is recorded for onCreateOptionsMenu to start.
			refreshSpinning = true;
		}
	}
}
