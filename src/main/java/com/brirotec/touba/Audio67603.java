/*
 * Drives a playlist audio screen: it shows a Playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and keeps buttons, seek bar, title and
 * list rows in step with local broadcasts from the playback service, the ringtone service and the
 * playlist manager service. The playlist either comes straight from resource arrays in onCreate
 * or, when it is expandable, is loaded or expanded by Audio67603_PlaylistManager and adopted when
 * its broadcast arrives. The playlist, audioService and audioCacheService fields are shared by
 * nearly every handler and may each be null, so most paths check them first. onStart binds the
 * services and registers the receivers; onStop exports the playlist, unbinds and unregisters. A
 * CacheSyncTask reconciles cache entries with files and playback state after each list refresh and
 * each cache connect.
 */
package com.brirotec.touba;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.brirotec.touba.Playlist.AdvanceReason;
import com.brirotec.touba.Playlist.PlaylistSource;
import com.brirotec.touba.Playlist.RepeatMode;
import com.brirotec.touba.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and as the row-click and context-menu
 * listener handed to PlaylistAdapter in refreshList, so list actions all land back in this
 * activity.
 */
public class Audio67603 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Identifiers for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; a
	 * context-menu info request opens DIALOG_PROGRESS, whose fetch ends by opening
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean firstLaunch = true;
	/**
	 * Static, so one gate object is shared by every instance of this screen; shouldShowAds asks it
	 * whether ads may show.
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

	/**
	 * Passed to StationNames.getName to build the share text when neither the service nor the
	 * playlist gives a summary.
	 */
	int selectedIndex = -1;
	private AudioService audioService;

	// Tracks info state management
	String trackInfoTitle;
	/**
	 * These fields hold the text shown by DIALOG_TRACK_INFO; they are written before showDialog,
	 * read in onPrepareDialog, and saved to and restored from the instance state bundle so the
	 * dialog content survives recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
	 * by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment the info dialog is opened until OK or cancel; for a manager-backed list
	 * it also makes onCreate ask for a playlist with max age 0.
	 */
	boolean showingTrackInfo;
    /**
     * Item whose info is being fetched: set by context-menu group 6 just before DIALOG_PROGRESS
     * opens, cleared when a result or failure arrives or the fetch is cancelled; a non-null value
     * in saved state tells onCreate a fetch was underway.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, so onDestroy and cancelling the progress dialog can stop it; null when
     * no fetch is running.
     */
    TrackInfoTask pendingTask;
	/**
	 * The one sync pass in flight; syncCache cancels it before starting another, and onStop
	 * cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
    /**
     * URI of the last live stream whose metadata query failed with status -1 or -3;
     * isDifferentFromLastBad compares against it so that stream is not queried again and its info
     * shows the title only. volatile makes the callback's write visible to other threads. Saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays; when true the list goes
	 * through the playlist manager, the refresh menu item is kept, onRestart checks the manager's
	 * status and onStop exports the list.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Set-sound request carried across permission prompts and the system settings screen: code 1
     * ringtone, 2 notification, 3 alarm, plus the row index; -1 in either means nothing is
     * pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
	/**
	 * refreshSpinning records a spinner request made before the options menu existed so
	 * onCreateOptionsMenu can start it; refreshNeeded decides whether the refresh item stays in
	 * the menu.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	private MenuItem refreshItem;

	/**
	 * The list this screen shows; it can be replaced by the service's own copy in
	 * onServiceConnected or by the manager's list in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private PlaybackTimer pendingAction;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one showing instead
	 * of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Tint for active mode icons and for play, pause, prev, next and the time and title text; the
	 * off color tints inactive shuffle and repeat icons. Both start from the same fixed value and
	 * are recomputed by applyThemeColor.
	 */
	private int shuffleOnColor = -536870913;
	private int shuffleOffColor = -536870913;
	private int accentColor;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so at most one copy is registered while the activity is
     * started.
     */
    private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * serviceBound turns true in onServiceConnected; bindingStarted marks a bind already
	 * requested, so onStart and playTrack don't bind the playback service twice before the
	 * connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;

	/**
	 * Gates for the context-menu entries and the share action bar item; here they are all
	 * initialized to true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * View references found lazily through findViewById; onStop nulls trackTitleView and seekBar
	 * so the next lookup targets the current layout.
	 */
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when no view exists; comparing it with the
	 * no_track string tells whether a track title is showing, and it is saved across recreation.
	 */
	private String statusText;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView timeTotalView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Flipped on each blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created on the thread that constructs the activity; task callbacks post through it so dialog
	 * and field updates run there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Row to start from the launching intent's "AutoPlayTrack" extra, -1 for none; it is read only
	 * on a fresh start and consumed by refreshList or onServiceConnected once both the playlist
	 * and the service exist.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, playback starts at row 0 once the playlist and service are ready; cleared after
	 * that check.
	 */
	private boolean playFirstPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * Background pass that walks the playlist and brings each cache entry in line with the file on
	 * disk and, when the service is bound, with what the service is playing; it returns whether
	 * any entry changed so onPostExecute can redraw the rows. A new instance is made for each run,
	 * and the activity reference must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio67603 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean cacheChanged = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// pass reports no change.
			if (activity.playlist == null) return cacheChanged;
			if (activity.audioCacheService == null) return cacheChanged;

			// Read once per pass; with pre-caching disabled fileExists stays false below, so every
			// entry flagged downloaded loses that flag.
			boolean preCacheSdCardEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

			// Without the playback service only file presence is checked; the other branch also
			// starts queued downloads and mirrors play state.
			if (activity.audioService == null) {
				// No audio service, so just match up cache items and playlist items
				final int count = activity.playlist.size();

				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;
					AudioItem playlistItem = activity.playlist.getItem(i);
					if (playlistItem == null) continue;

					final String uri = playlistItem.uri;
					if (activity.audioCacheService.hasCacheEntry(uri)) {
						// Item accounted for in cache
						CacheItem item = activity.audioCacheService.getItem(uri);
						// Flag says downloaded but the file is gone: clear the flag. Example:
						// fileName "a.mp3", getFilePath resolves it, File.exists() returns false,
						// so setDownloaded(uri, false) runs and the pass reports a change.
						if (item.downloaded) {
							boolean fileExists = false;
							if (preCacheSdCardEnabled) {
								if (activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0) {
									String fullFileName = activity.audioCacheService.getFilePath(item.fileName);
									fileExists = new File(fullFileName).exists();
								}
							}

							if (!fileExists) {
								activity.audioCacheService.setDownloaded(uri, false);
								cacheChanged = true;
							}
						}
						else if (item.state == CacheItem.CacheState.DOWNLOADED) {
							// State DOWNLOADED with the flag unset: a file still on disk restores
							// the flag, a missing one resets the state to NONE; both count as a
							// change.
							boolean fileExists = false;
							if (preCacheSdCardEnabled) {
								if (activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0) {
									String fullFileName = activity.audioCacheService.getFilePath(item.fileName);
									fileExists = new File(fullFileName).exists();
								}
							}

							if (fileExists) {
								// File is still on SD card
								activity.audioCacheService.setDownloaded(uri, true);
							}
							else {
								// File no longer on SD card; mark change
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							cacheChanged = true;
						}
					}
				}
			}
			else {
				final Playlist servicePlaylist = activity.audioService.getPlaylist();
				// The service's current item only matters when it plays this same playlist;
				// otherwise the empty item is compared, and every branch below that reads
				// currentPlaying also tests playlistEqual.
				final boolean playlistEqual = activity.playlist.isSamePlaylist(servicePlaylist);
				AudioItem currentItem;
				if (playlistEqual) {
					currentItem = activity.audioService.getCurrentItem();
				}
				else {
					// Nothing currently playing
					currentItem = AudioItem.empty();
				}

				final int count = activity.playlist.size();

				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;
					AudioItem playlistItem = activity.playlist.getItem(i);
					if (playlistItem == null) continue;

					final String uri = playlistItem.uri;
					final boolean currentPlaying = playlistItem.isSameAs(currentItem);

					if (activity.audioCacheService.hasCacheEntry(uri)) {
						// Item accounted for in cache
						CacheItem item = activity.audioCacheService.getItem(uri);
						if (item.downloaded) {
							boolean fileExists = false;
							if (preCacheSdCardEnabled) {
								if (activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0) {
									String fullFileName = activity.audioCacheService.getFilePath(item.fileName);
									fileExists = new File(fullFileName).exists();
								}
							}

							if (!fileExists) {
								activity.audioCacheService.setDownloaded(uri, false);
								cacheChanged = true;
							}
						}
						else if (item.state == CacheItem.CacheState.DOWNLOADED){
							boolean fileExists = false;
							if (preCacheSdCardEnabled) {
								if (activity.audioCacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0) {
									String fullFileName = activity.audioCacheService.getFilePath(item.fileName);
									fileExists = new File(fullFileName).exists();
								}
							}

							if (fileExists) {
								// File is still on SD card
								activity.audioCacheService.setDownloaded(uri, true);
							}
							else {
								// File no longer on SD card; mark change
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							cacheChanged = true;
						}

						// State comes from the CacheItem fetched above. QUEUED entries are sent
						// for download when auto-download is on, and entries showing PLAYING or
						// STREAMING that are not the service's current item of this playlist are
						// set to STOPPED.
						final CacheItem.CacheState state = item.state;

						// Live streams and items that are not downloadable are never
						// auto-downloaded, even while queued.
						if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED ) {
							// Auto-download waiting items in background
							if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
								activity.audioCacheService.downloadFile(playlistItem.uri);
							}
						}
						else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) {
							// Item in the cache shows itself as playing
							if (!playlistEqual || !currentPlaying) {
								// Playlist not playing, or item is not the playing one;
								// therefore mark item as needing to be stopped
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
					}

					// The current item of the playing playlist mirrors the service: STREAMING or
					// PLAYING while playing, PAUSED while paused; when stopped its state is left
					// as it is.
					if (playlistEqual && currentPlaying) {
						// Update the state of the item
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            cacheChanged = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
					}
				}
			}

			return cacheChanged;
		}

		/**
		 * Runs on the main thread after the pass; a cancelled pass or one with no changes leaves
		 * the rows alone, otherwise the whole adapter is redrawn.
		 */
		@Override
		protected final void onPostExecute(Boolean cacheChanged) {
			if (isCancelled()) return;
			if (cacheChanged) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

    /**
     * Listens to the playback service's local broadcasts and updates controls, title and rows;
     * every broadcast is ignored unless the bound service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			boolean equal = isPlayingThisPlaylist();
			if (!equal) return;

			// valueOf throws when the STATE extra is missing or names no PlaybackState constant.
			if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
				final String serviceState = intent.getStringExtra(
						"com.brirotec.touba.extra.STATE");
				intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

				final AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(serviceState);

				// Playing refreshes all controls and stops the paused blink; Paused starts it;
				// Preparing shows the new title and resets the position to 0:00.
				switch (state) {
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startStatusBlink();
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopStatusBlink();
						// Clears the title only when it held a track name, so a "no track" message
						// stays as it is.
						if (statusText != null && !statusText.equals(getString(
								R.string.no_track))) {
							// Track was playing, so clear status
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

                // Rows show per-item play state, so each state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra feeds both the seek bar progress, whose maximum
				// updateControls sets from getDuration, and the formatted current-time label.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.brirotec.touba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(
							seekPosition));
				}
			}
			else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String nowPlayingText = intent.getStringExtra(
						"com.brirotec.touba.extra.NOW_PLAYING_TEXT");

				String status;
                // Empty text becomes the no_track string; with a stopped service and a track title
                // showing, the title is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    status = getString(R.string.no_track);
                }
				else {
                    status = nowPlayingText;
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Track was playing, so clear status
                                status = "";
                            }
                        }
                    }
                }
                setTrackTitle(status);

			}
			else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (error != null) {
	                setTrackTitle(error);
                }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Defaults to 1, RingtoneManager.TYPE_RINGTONE; soundTypeName throws for any type
			// other than ringtone, notification or alarm.
			final int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
			if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set, soundTypeName(type)));
			}
			else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
				showToast(getString(R.string.unable_to_set_sound, soundTypeName(type)));
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded list replaces the shown one, a
	 * missing saved list triggers expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.brirotec.touba.Audio67603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the playlist to the service only if it has none or already holds this one
				boolean updateServicePlaylist = true;
				// Decided before the field is replaced, since it compares against the current
				// playlist: the service gets the new list only when it is bound and holds no
				// playlist or the same one.
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateServicePlaylist = false;
				}

				// Modes come from preferences before the loaded list is adopted and are written
				// onto it, so the user's choices override what the saved file held.
				final RepeatMode repeatMode = getEffectiveRepeatMode();
				final ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist loaded = Audio67603_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// loadPlaylistSetup runs before refreshList so a current index imported from
					// the service shows in the redrawn rows.
					loadPlaylistSetup(playlist);
					refreshList();
					updateModeIcons();

					// Saves the adopted list, now carrying the current modes, back through the
					// manager.
					exportPlaylist();

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					// A paused service playing this list gets the blinking time label right away,
					// without waiting for a state broadcast.
					if (audioService != null) {
						if (isPlayingThisPlaylist())
						{
							// We're playing; check if we're paused
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								// Paused: display the blinking status
								startStatusBlink();
							}
						}
					}
				}
			}
			else if ("com.brirotec.touba.Audio67603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from resources; the EXPANDED reply
				// follows.
				expandPlaylist();
			}
			else if ("com.brirotec.touba.Audio67603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the playlist to the service only if it has none or already holds this one
				boolean updateServicePlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateServicePlaylist = false;
				}

				// Same adoption as for a loaded list but without export or control refresh; the
				// spinner stops even when the manager returns no playlist.
				final RepeatMode repeatMode = getEffectiveRepeatMode();
				final ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist loaded = Audio67603_PlaylistManager.getCurrentPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					loadPlaylistSetup(playlist);
					refreshList();
					updateModeIcons();

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.brirotec.touba.Audio67603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.brirotec.touba.Audio67603.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra(
						"com.brirotec.touba.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws when the status names no PlaylistStatus constant; only
					// ERROR_EXPANDING acts, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio67603_activity_title);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void reloadAds() {
		super.reloadAds();
		// The base class reloads its own ads; the content ad in this layout is loaded here too.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    private static String buildEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	private void applyThemeColor(int color) {
		// -1 asks for a color from the toolbar theme's text color; with no toolbar_theme attribute
		// the previous on color is kept. The off color is the theme's secondary text color derived
		// from the on color, or equals the on color without a toolbar theme.
		if (color == -1) {
			// Inactive color -- pick one based on theme
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				shuffleOnColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			shuffleOnColor = color;
		}

		shuffleOffColor = shuffleOnColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			shuffleOffColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), shuffleOnColor);
		}

		// Each view is looked up and tinted only if present, so layouts lacking a control still
		// work.
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(shuffleOnColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(shuffleOnColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			shuffleImageButton.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageButton != null) {
			repeatImageButton.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(shuffleOnColor);
		}
	}

	@Override
	protected void applyColors(int color, int brightness) {
		// Do a quick visual update
		if (color != -1) {
			// -1 leaves the controls background as it was; any other color becomes the accent and
			// fills music_controls.
			accentColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(accentColor);
			}
		}

		// The brightness value is handed on as the icon color, so -1 means theme-derived colors.
		applyThemeColor(brightness);
	}

	private SharedPreferences getPrefs() {
		// One private preferences file keyed by name, holding PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
	}

	private ShuffleMode readShufflePref() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to SEQUENTIAL when unset; valueOf throws if the stored string names no
			// ShuffleMode constant. null is returned only when the preferences object is null.
			return ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	private RepeatMode readRepeatPref() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		return null;
	}

	private ShuffleMode getEffectiveShuffleMode() {
		// Preference first, then the playlist, then the service, then SEQUENTIAL. Because the
		// preference read supplies a default, a fresh install gets SEQUENTIAL from it, and the
		// fallbacks apply only without a preferences object.
		ShuffleMode mode = readShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private RepeatMode getEffectiveRepeatMode() {
		// Same order as for shuffle, ending at OFF; a fresh install gets OFF from the preference
		// default.
		RepeatMode mode = readRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	/**
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache() {
		// An AsyncTask instance runs only once, so each sync gets a new task, and the previous one
		// is cancelled so only one pass writes cache entries at a time.
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void restoreListScroll() {
		// Activity-private preferences, separate from getPrefs; a missing entry scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so the top row is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				// No full items; just use first partial one
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The playlist's playback state name and current index are stored with the
						// scroll position; commit writes synchronously before returning.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) return;

		// The adapter is created once with this activity as click and context-menu listener; later
		// calls swap its playlist, which may be null.
		if (recyclerView.getAdapter() == null) {
			// attach the Adapter to the RecyclerView
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this,
					playlist,
					R.layout.audio_list_row_audio67603);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Every list refresh restores the saved scroll and starts a new cache sync pass.
		restoreListScroll();
		syncCache();

		if (playlist == null) return;
		if (audioService == null) return;

		if (autoPlayTrack >= 0) {
			boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
			// A pending track starts only when the service is stopped or paused on another
			// playlist; it is consumed either way. Example: AutoPlayTrack 3 while the service
			// plays another list: not stopped, not paused, so nothing starts and autoPlayTrack
			// becomes -1.
			if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (playFirstPending) {
			boolean equal = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
				playTrack(0);
			}
		}

		playFirstPending = false;
	}

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists and isSamePlaylist matches it
        // with the service's playlist.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void playTrack(int trackIndex) {
        // The index moves even when no item is found below, so the playlist cursor can change
        // without playback.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter's view of the list; with no adapter or no item at that
        // row nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
	        // startService keeps the service running past unbinding; the intent carries the row so
	        // the service picks the track from the playlist handed over just above.
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);

	        startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // When not yet bound the same play intent is used to bind, and updateControls runs
            // later from onServiceConnected.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service holds this playlist; in every
        // other case play shows and pause hides.
        if (playing && isPlayingThisPlaylist()) {
	        if (playButton == null) {
		        playButton = (ImageButton)findViewById(R.id.play);
	        }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
	        if (pauseButton == null) {
		        pauseButton = (ImageButton)findViewById(R.id.pause);
	        }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {
	        if (playButton == null) {
		        playButton = (ImageButton)findViewById(R.id.play);
	        }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
	        if (pauseButton == null) {
		        pauseButton = (ImageButton)findViewById(R.id.pause);
	        }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			// The pending item, the last failed stream and the track-info texts go into the bundle
			// so onCreate can reopen or refill the info dialogs after recreation.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's view at save time; without the dialog no
		// offset is saved and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// The spinner is saved as pending whether or not it was showing; onCreateOptionsMenu
		// restarts it.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed lists check the manager's status on return: EXPANDED leads to a new
		// expansion, SAVED to a reload of the saved file with max age 86400000 ms.
		if (playlistExpandable) {
			AdManager.refresh();
			// Check on Playlist Manager for pending work
			PlaylistStatus status = Audio67603_PlaylistManager.readStatus(
					this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The scroll position is saved each time the screen leaves the foreground, so
		// restoreListScroll finds it on the next refresh.
		super.onPause();
		saveListScroll();
		configChanging = false;
	}

	@Override
	public void onDestroy() {
		// Stops any info fetch so its callbacks don't show dialogs on a finished activity;
		// audioService is dropped before the base teardown.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All broadcasts this screen exchanges go through the local manager, so they stay inside
		// the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio67603_activity_title);

		// The stub swaps itself for the music controls layout; -1 (View.NO_ID) lets the inflated
		// root keep its own id. A failed inflation hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields and reused; prev, next, shuffle and repeat are only
		// wired here and looked up again wherever they are tinted.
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Check if we're going to be showing the track info screen
		boolean startingTrackInfo = false;
		// Fixed size lets RecyclerView skip relaying out itself when the adapter's rows change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means an info fetch was interrupted, which makes the load
			// below ask for max age 0.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				startingTrackInfo = true;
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
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a rotation does not replay the
		// auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// Make sure Playlist Manager has this playlist (single instance)
		if (!Audio67603_PlaylistManager.isLoading(this)) {
			// The manager is shared; when it is already loading, this screen waits for its
			// broadcast instead of starting a second load.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio67603_track_types, R.array.Audio67603_track_files);

			// The reply arrives as a broadcast: PLAYLIST_LOADED adopts the list and
			// PLAYLIST_NOT_LOADED starts an expansion; the normal max age is 86400000 ms.
			if (playlistExpandable) {
				refreshNeeded = true;
				// Load the saved playlist; force a refresh when track info is being shown
				loadPlaylist(showingTrackInfo || startingTrackInfo ? 0L : 86400000L);

			}
			else {
                // Non-expandable lists are built synchronously from the resource arrays; the key
                // and the class name as playlistId match what expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio67603/playlist_8";
                expander = expander.fromResources(this, R.array.Audio67603_track_files, R.array.Audio67603_track_titles,
                        R.array.Audio67603_track_descriptions, R.array.Audio67603_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getEffectiveShuffleMode();
				expander.repeatMode = getEffectiveRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

				// When this refreshList runs before the service connects it cannot auto-play, so
				// onServiceConnected handles a pending track.
				refreshList();
			}
		}
		else {
			// On recreation the restored flags are kept; on a fresh start they are recomputed
			// while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio67603_track_types, R.array.Audio67603_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio67603_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume buttons will control music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager winMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defDisplay = winMgr.getDefaultDisplay();
		// Captured once at creation; a null display leaves -1.
		if (defDisplay != null) {
			displayRotation = defDisplay.getRotation();
		}
		// Runs last so the tinted controls already exist.
		applyThemeColor(-1);
	}

	private static boolean isStorageMounted() {
		// True only while external storage reports the mounted state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasPhoneHardware() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null telephony manager counts as phone hardware, so ringtone options stay offered.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String soundTypeName(int type) {
		final int resourceId;
		// Maps the RingtoneManager type to a display name for toasts; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resourceId);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// Before Android 6.0 (M) writing system settings needs no runtime grant, so the answer is
		// true.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Marshmallow or higher
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void requestWriteSettingsPermission(int requestCode, int index) {
		// The request is stored before the dialog because its outcome comes back later in
		// onActivityResult.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// User clicked OK. Make the request
							Intent writeIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the system screen for this package; its result returns to
							// onActivityResult with request code 50.
							writeIntent.setData(Uri.parse("package:com.brirotec.touba"));
							startActivityForResult(writeIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// Declining, any other button, or cancelling drops the pending
							// request.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The result code is not used; the grant is checked directly, and only a pending
			// request with both values set continues to the storage permission step.
			if (!canWriteSettings()) {
				// Cancel any pending operations
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
				setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setSoundWithPermission(int requestCode, int index) {
		// Stored again because the runtime permission request uses pendingRequestCode as its
		// request code, so onRequestPermissionsResult maps 1, 2 and 3 back to the sound type.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// When Android says a rationale is due, the user confirms first; otherwise the
				// system prompt appears at once.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// User clicked OK. Make the request
										ActivityCompat.requestPermissions(Audio67603.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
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
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingRequestCode);
			}
		}
		else {
			// Permission already held: the request code maps straight to the RingtoneManager type;
			// unknown codes do nothing, and the pending values are reset either way.
			switch (pendingRequestCode) {
				case 1:
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setSoundFromTrack(int trackIndex, int soundType) {
		// Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
		// phone hardware for ringtones; each failure shows its own toast.
		if (isStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, soundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						// The work happens in SetRingtoneService; its RINGTONE_SET or ERROR
						// broadcast reaches SetRingtoneReceiver, which shows the outcome.
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);

						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case 1: {
				// Only the first result counts, since one permission is requested; a denial does
				// nothing further.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}

		// Pending values are cleared after every permission result, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// region Animation

	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		// Each tick shows the time label when the flag is set and hides it otherwise, then flips
		// the flag, giving a blink while paused; ticks do nothing before the label is looked up.
		@Override public void run() {
			if (timeCurrentView != null) {

				if (titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private void startStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}

	private void stopStatusBlink() {
		// Does nothing until the time view has been looked up; when it runs it leaves the label
		// visible, so stopping during the hidden phase does not keep it hidden.
		if (statusBlinker != null && timeCurrentView != null) {
			statusBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// endregion Animation

	// region UI Management

	private void updateControls() {
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Find out if this is an update
			boolean equal = isPlayingThisPlaylist();
			// Controls are live only when the bound service plays this playlist; otherwise
			// everything resets to a disabled seek bar, 0:00 and the no_track title.
			if (audioService != null && equal) {
                seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Something is playing; set up details

					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when none is shown or it is the
					// no_track string, so error or status text stays until replaced.
					if (trackTitleView== null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String progress;
					int position = audioService.getPosition();
					// -1 from the service means no position yet, shown as progress 0 and "0:00";
					// the duration below uses the same rule.
					if (position != -1) {
						seekBar.setProgress(position);
						progress = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						progress = "0:00";
					}
					setTimeCurrent(progress);

					String duration;
					int dur = audioService.getDuration();
					if (dur != -1) {
						duration = TimeFormatter.format(dur);
					}
					else {
						duration = "0:00";
					}
					setTimeTotal(duration);

					// Starts the once-a-second progressUpdater loop while the track plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Nothing playing; go to start
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call; only user drags seek, and only while this
				// playlist is the one playing, though the label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(
							SeekBar seekBar, int progress,boolean fromUser) {

						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// The adapter is redrawn so rows drop any play indication for this list.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopStatusBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is set even when the view is missing, so later comparisons and saved state
		// see the latest text.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops once the service is gone or onStop has cleared seekBar, so the loop ends when
			// the screen stops.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String progress;
					if (position != -1) {
						seekBar.setProgress(position);
						progress = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(position);
						progress = "0:00";
					}
					setTimeCurrent(progress);

					// keep the progress bar moving
					if (audioService.isPlaying()) {
						// Reposts itself every 1000 ms only while the service reports playing;
						// pause or stop ends the loop until updateControls starts it again.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void startRefreshProgress() {
		// Before the menu exists the request is only recorded; onCreateOptionsMenu calls this
		// again once refreshItem is set.
		if (refreshItem == null) {
			// Menu not ready yet; start once it is
			refreshSpinning = true;
		}
		else {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
	}

	private void stopRefreshProgress() {
		// The pending flag clears even with no menu, so a later menu creation shows no spinner.
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	}

	// endregion UI Management

	// region Playlist Management

	private void loadPlaylist(long maxAge) {
		// Asks the manager to read "Audio67603_playlist.json", passing maxAge as the
		// MAX_AGE_MILLISECS limit; the reply comes back as a broadcast.
		Intent intent =
				new Intent("com.brirotec.touba.Audio67603.PlaylistManager.action.LOAD", null, Audio67603.this,
						Audio67603_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67603_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.brirotec.touba.Audio67603.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio67603_PlaylistManager.class);
		// The manager receives a playlist carrying key, source, modes and id before expansion, and
		// the intent names the resource arrays to expand from.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio67603/playlist_8";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.playlistId = getClass().getName();

		Audio67603_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio67603_track_files);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio67603_track_titles);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio67603_track_descriptions);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio67603_track_types);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67603_playlist.json");
		// The expanded list is also written to the json file, which loadPlaylist reads on later
		// starts.
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
		startRefreshProgress();
	}

	private void exportPlaylist() {
		Intent intent = new Intent("com.brirotec.touba.Audio67603.PlaylistManager.action.SAVE", null,
				Audio67603.this, Audio67603_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67603_playlist.json");
		// The manager takes the list from its static current playlist, so it is set before the
		// SAVE request starts.
		Audio67603_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylistSetup(Playlist playlist) {
		// Reconciles a newly obtained list with the service before handing it over; without a
		// service or a list it does nothing.
		if (audioService == null || playlist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {

			// Force playlist database load
			Playlist.sync();
			// A service list that already matches skips index import; one for the same playlist
			// imports the current position; a different playlist aborts, so the service keeps what
			// it holds.
			if (!servicePlaylist.matches(this.playlist)) {
				if (servicePlaylist.isSamePlaylist(playlist)) {
					// Found playlist to import
					int playlistIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item is the service's current
					// item; otherwise the current item is searched in the new list, by item then
					// by URI. Example: service index 4 points at another item and the playing one
					// now sits at row 2, so indexOf gives 2 and row 2 becomes current.
					if (playlistIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(playlistIndex),
							audioService.getCurrentItem())) {

						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							playlistIndex = playlist.indexOf(item);
							if (playlistIndex == -1) {
								playlistIndex = playlist.indexOfUri(item.uri);
							}
						}
						else {
							playlistIndex = -1;
						}
					}

					if (playlist.isValidIndex(playlistIndex)) {
						playlist.setCurrentIndex(playlistIndex);
					}
				}
				else {
					// Mismatch, fail setup
					return;
				}
			}

			// Snapshot the playlist state
			playlist.playbackState = audioService.getState();
		}

		// Reached when the service has no playlist or the lists matched or belonged together; the
		// service then plays from this list, starting at position 0.
		audioService.setPlaylist(playlist);

		audioService.startPosition = 0;
	}

	// endregion Playlist Management

	// region UI Utility Methods

	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, which tell themselves apart by the button
		// constant.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {

		// Switching to SHUFFLE reorders the local list; switching back only changes the mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when there is no local list or its order differs
			// from the local one, so a list shared with the service is not reordered twice.
			if (shuffleMode == ShuffleMode.SHUFFLE &&
					(playlist == null ||
					!servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		// The choice is saved so getEffectiveShuffleMode returns it on later starts.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// SHUFFLE keeps the current drawable tinted with the on color; any other mode resets
			// the shuffle drawable in the off color.
			switch (shuffleMode) {
				case SHUFFLE:
					view.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		// The service, the local list and the preference all get the new mode, so each later
		// reading agrees.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// ALL_TRACKS and ONE_TRACK use the on color, ONE_TRACK with the repeat-one drawable;
			// OFF and other values use the plain drawable in the off color.
			switch (repeatMode) {
				case ALL_TRACKS:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(shuffleOnColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// endregion UI Utility Methods

	// region Logic

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the pending fetch first, then does the dialog work on the handler's thread, since
        // callers are task callbacks.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
	            @Override
	            public void run() {
		            removeDialog(DIALOG_PROGRESS);

		            String content;
		            // The empty info is compared by reference with ShoutcastInfo.empty();
		            // otherwise the stream's song title is added under the item title after two
		            // line breaks, and a nonzero status reads as online.
		            if (info != null && info != ShoutcastInfo.empty()) {
			            // We have some rough shoutcast info to display

			            String br = System.getProperty("line.separator");
			            trackInfoTitle = item.title;
			            if (info.getSongTitle().length() > 0) {
				            trackInfoTitle += br + br + info.getSongTitle();
			            }

			            content = (info.status != 0 ?
					            getString(R.string.metadata_status_online) :
					            getString(R.string.metadata_status_offline));
			            content += br + getString(R.string
					            .metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			            content += br + getString(R.string
					            .metadata_peak_listeners, info.peakListeners);
			            content += br + getString(R.string
					            .metadata_max_listeners, info.maxListeners);
			            content += br + getString(R.string
					            .metadata_bitrate, info.bitrate);
		            }
		            else {
			            // No Shoutcast information; just display the title
			            trackInfoTitle = item.title;
			            content = "";
		            }

		            // Artist, album and year stay empty for streams, so onPrepareDialog hides
		            // those sections.
		            trackInfoShoutcast = content;

		            // currently no local file to display meta data for
		            trackInfoArtist = "";
		            trackInfoAlbum = "";
		            trackInfoYear = "";
		            trackInfoDescription = item.description;
		            trackInfoScrollY = 0;

		            showingTrackInfo = true;
		            showDialog(DIALOG_TRACK_INFO);

		            isDifferentFromLastBad(item.uri);
	            }
            });
        }
	}

	@Override
	protected boolean shouldShowAds() {
		// "none" is handed to the shared ad gate for this screen.
		return adHelper.isAllowed(this, "none");
	}

	// endregion Logic

	// region Events

	@Override
	public void onClick(View view) {
		if (view == null) return;
		final int id = view.getId();
		// Play hands the whole playlist to the service and plays its current row, or row 0 without
		// a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio67603.this,
						audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

				startService(intent);

                buildEventName();
                getString(R.string.Audio67603_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(),
						null, Audio67603.this,
						audioService.getClass());

				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(),
						null, Audio67603.this,
						audioService.getClass());

				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Prev and next go to the service while it plays this list; otherwise only the local
			// cursor moves and the rows are redrawn, showing the choice without starting playback.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPrevAction(),
					null, Audio67603.this,
					audioService.getClass());

				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio67603.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(),
						null, Audio67603.this,
						audioService.getClass());

				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio67603.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles; any non-sequential mode turns it off.
			ShuffleMode shuffleMode = getEffectiveShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast each time.
			RepeatMode repeatMode = getEffectiveRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	private boolean isDifferentFromLastBad(String url) {
		// A null URL counts as not different, so no query starts for it.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) return;
		playTrack(position);

        buildEventName();
        getString(R.string.Audio67603_activity_title);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the row position, which
		// onContextItemSelected reads back. Example: Download on row 5 is added as group 12, item
		// 5.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string
							.audio_context_menu_track_info);
					// Cache entries follow the item's copy: play or delete it, cancel it while it
					// downloads, otherwise stream or download it.
					if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Downloadable non-live items offer cache actions, and rewind is offered
						// for every such item.
						CacheItem cacheItem = audioCacheService.getItem(item.uri);
						if (cacheItem.downloaded) {
							menu.add(14, position, 0, R.string.audio_context_menu_play);
							menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
						}
						else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
							menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
							menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						}
						else {
							menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
						// Pause and stop are offered only on the current row of the playlist the
						// service plays, pause only while playing.
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							if (audioService.isPlaying()) menu.add(16, position, 0, R.string.audio_context_menu_pause);
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Device track files
				if (ringtoneEnabled && hasPhoneHardware()) {
					// Sound and share entries are added for every valid row when their flags
					// allow, the ringtone only with phone hardware.
					menu.add(1, position, 0, R.string
							.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}

	}

	private String describeItem(AudioItem item) {
		// Builds "Title (Artist, Album, Year)" leaving out empty parts, appends the URI for remote
		// items, and uses the URI alone when there is no title. Example: title "Song", artist "A",
		// no album, year "2000", a local item gives "Song (A, 2000)". A null item gives an empty
		// description.
		String result = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				String title = item.title;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				result = title;
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		// The description always passes through the listening_to format string, empty or not.
		return getString(R.string.listening_to, result);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Item id -1 goes to the base class, since this screen's entries always carry a row
		// position.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {

			case 1:
				// Sound entries need write-settings access first, then storage permission; both
				// routes end in setSoundFromTrack.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			// Only stores the item and opens the progress dialog; onPrepareDialog starts the
			// matching fetch.
			case 6:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(index);
					if (item != null) {
						pendingItem = item;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					String summary = "";
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(index);
						if (item != null) {
							summary = describeItem(item);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							return true;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						return true;
					}

					// Falls back to the station name when the summary came out empty.
					if (summary.length() == 0) {
						summary = getString(R.string.listening_to,
								StationNames.getName(this, selectedIndex));
					}

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, summary);
					startActivity(sendIntent);
				}
				break;

			case 11:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Both pending intents get fresh request codes from IdGenerator, so
						// Android does not hand back an earlier PendingIntent carrying different
						// extras.
						final int requestCode = IdGenerator.next();
						final Playlist workingPlaylist = this.playlist;
						final String title = item.title;
						// The play intent carries what is needed to find the list later: row,
						// player type 0, playlist id, manager prefix, and the title when present.
						Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
						if (workingPlaylist != null) {
							playIntent.putExtra(
									"com.brirotec.touba.extra.PLAYLIST_ID", workingPlaylist.id);
						}
						playIntent.putExtra(
								"com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
								Audio67603_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
						}

						// Intent to set up the playlist manager again, since the pending
						// intent may outlive this process
						final Intent loadIntent =
								Audio67603_PlaylistManager.createLoadIntent(this,
										"Audio67603_playlist.json");
						final PendingIntent loadPendingIntent = PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra(
								"com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						final PendingIntent autoPlayIntent =
								PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// Will trigger play of audio service when download is complete
							if (audioCacheService != null) {
								// The bound cache service downloads directly; without it the same
								// request goes out as a DOWNLOAD intent with the autoplay extras.
								audioCacheService.download(item.uri, false, true, autoPlayIntent);
							} else {
								Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
								intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
								intent.putExtra(
										"com.brirotec.touba.extra.AUTOPLAY_INTENT",
										autoPlayIntent);
								startService(intent);
							}
							buildEventName();
							getString(R.string.Audio67603_activity_title);
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download only, with autoplay off, through the bound cache service or a DOWNLOAD
			// intent.
			case 12:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Just start download process
						if (audioCacheService == null) {
							Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
							intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(item.uri);
						}
					}
				}
				break;

			// Needs the bound cache service; without it nothing happens.
			case 13:
				if (this.playlist != null) {
					if (audioCacheService != null) {
						AudioItem item = this.playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
				}
				break;

			// Both play entries take the same route through playTrack.
			case 14:
			case 15:
				playTrack(index);
				buildEventName();
				getString(R.string.Audio67603_activity_title);
				break;

			// Pause and stop act only on the current row of the playlist the service plays,
			// checked again here because the list may have changed since the menu opened.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;

			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;

			// On the playing row the service seeks to 0 and the cached progress resets; on any
			// other row only the cached progress resets, which needs the cache service. Rows
			// redraw only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						// Restart the playing track from the beginning
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							audioCacheService.setProgress(this.playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (this.audioCacheService != null) {
						audioCacheService.setProgress(this.playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Removes the downloaded copy through the bound cache service, or sends a DELETE
			// intent when it is not bound.
			case 19:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.brirotec.touba.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {

				// Just refresh the dialog box from the current info
				if (showingTrackInfo && trackInfoView != null) {
					// Refills the info dialog from the trackInfo fields each time it is shown;
					// each section's heading, line and text show only when its field is non-empty,
					// and a missing title shows track_has_no_title.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(
								(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
										trackInfoTitle :
										getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved scroll is applied after layout through post, and only when
							// a description section is shown.
							final ScrollView view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (view != null) {
								view.post(new Runnable() {
									@Override
									public void run() {
										view.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Runs each time the progress dialog is shown and starts the fetch for pendingItem:
			// live streams go to MetadataFetchTask unless they failed before, assets to
			// AssetInfoTask, other items to StreamInfoTask.
			case DIALOG_PROGRESS: {
				// See if we need to start a task to fetch meta data
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A URI recorded as failed skips the query and shows the title only.
						if (isDifferentFromLastBad(item.uri)) {
							MetadataFetchTask task = new MetadataFetchTask(
								new MetadataFetchTask.Listener() {
									@Override
									public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
										showTrackInfo(item, shoutcastInfo);
									}

									@Override
									public void onError(String url, int statusCode) {
										// Remember the failure so the stream isn't queried again;
										// other failures are asked again.
										if (statusCode == -1 || statusCode == -3) {
											// Only -1 and -3 record the URL; other failures are
											// queried again next time.
											lastBadHtml = url;
										}
									}
								});
							pendingTask = task;
							task.execute(item.uri);
						}
						else {
							// Known not to answer; show the title only
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						TrackInfoTask.Listener listener =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(final String title, final String album, final String artist,
											final String year) {
										// A tag title replaces the item title only when non-empty;
										// artist, album and year are shown as given, and the
										// shoutcast section stays empty.
										pendingTask = null;
										pendingItem = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_PROGRESS);

													trackInfoTitle = item.title;
													if (title != null && title.length() > 0) {
														trackInfoTitle = title;
													}
													trackInfoArtist = artist;
													trackInfoAlbum = album;
													trackInfoYear = year;
													trackInfoShoutcast = "";
													trackInfoDescription = item.description;
													trackInfoScrollY = 0;

													showingTrackInfo = true;
													showDialog(DIALOG_TRACK_INFO);
												}
											});
										}
									}
								};

						// Assets are handed to the task as an AssetFileDescriptor opened from the
						// app's assets.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;

							// Asset files live below the playlist folder
							try {
								// The asset path is the item URI, prefixed by the playlist folder
								// and a slash when the folder is non-empty. Example: folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(afd);
							}
							catch (IOException e) {
								// An unreadable asset still opens the info dialog, showing only
								// title and description.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_PROGRESS);
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// No pending item, as after cancelling, so the progress dialog is just
					// removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
			// dialog's views; OK and cancel both mark the dialog as closed.
			case DIALOG_TRACK_INFO: {

				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			case DIALOG_PROGRESS: {
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog so it is rebuilt fresh next
				// time; without a task it only closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item goes in the action bar when room allows; with sharing off it is removed.
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is needed, and a spinner requested earlier
		// starts now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Menu creation finishes through the base class's createOptionsMenu with the same
		// inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved before the list is rebuilt, so the refresh lands back
			// on the same rows.
			case R.id.refresh:
				saveListScroll();
				expandPlaylist();
				buildEventName();
				getString(R.string.Audio67603_activity_title);
				handled = true;
				break;

			// Repeat menu choices are handled only with a playlist; otherwise the base class gets
			// the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;

			case R.id.share: {
				String summary = "";
				// The summary prefers the service's now-playing text, adds the URI for a remote
				// current item, then falls back to the playlist's current row, then to the station
				// name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						summary = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (summary.length() > 0) {
							summary = summary + " ";
						}
						summary = summary + current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					summary = describeItem(playlist.getCurrentItem());
				}

				if (summary.length() == 0) {
					summary = getString(R.string.listening_to,
							StationNames.getName(this, selectedIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, summary);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		// Unhandled items go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item matching the effective shuffle and repeat modes each time the menu
		// opens; any other repeat mode checks OFF.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final ShuffleMode mode = getEffectiveShuffleMode();
				final int id;
				if (mode == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				else {
					id = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				final RepeatMode mode = getEffectiveRepeatMode();
				final int id;
				switch (mode) {
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed and lasts until onStop
		// unbinds; the START intent is used only for binding here, while play requests go through
		// startService.
		if (!serviceBound && !bindingStarted)
		{
			bindingStarted = true;
			Intent intent = new Intent("com.brirotec.touba.audio.action.START",
					null, Audio67603.this, AudioService.class);
			intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start; its connection then selects the cache files
		// and starts a sync pass.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Receivers are registered on each start because onStop unregisters them, so broadcasts
        // arrive only while the screen is started.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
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
		            "com.brirotec.touba.Audio67603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio67603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio67603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirotec.touba.Audio67603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirotec.touba.Audio67603.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Controls refresh now and again once the service connects.
        updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Manager-backed lists are saved on each stop unless a save is already running.
		if (playlistExpandable) {
			if (!Audio67603_PlaylistManager.isSaving(this)) {
				exportPlaylist();
			}
		}

		// The sync pass is stopped so it does not write cache state after the screen leaves.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Both flags reset so the next onStart binds again.
        if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
            bindingStarted = false;
        }
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// View references are dropped so the next lookup targets the current layout and
		// progressUpdater stops.
		trackTitleView = null;

		seekBar = null;

		stopRefreshProgress();
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes its service through serviceRef; a null result skips the playlist
			// handover below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Controls refresh first, then a paused service playing this list gets the blinking
			// time label.
			updateControls();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						// If paused, blink the play control
						startStatusBlink();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty list for the same playlist wins: its copy replaces
				// the local one and the adapter shows it, so both share one cursor. A service with
				// no list or an empty one gets the local list; a non-empty different list is left
				// untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Service already plays this playlist; use its copy
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Service has no playlist; give it this one
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Pending auto-play runs here when refreshList ran before the service connected;
				// the request is consumed either way.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			// Mode icons follow the effective modes once the service is known.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's service is used directly; selectFile and prefetch name the cache files
            // before the first sync pass reads entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.prefetch("Audio67603_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and pending action are cleared; audioCacheService keeps its last
			// reference.
			cacheBound = false;
			pendingAction = null;
		}

	};

    // endregion
}
