/*
 * Activity that lists the tracks of one playlist and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onCreate either builds the playlist directly
 * from resource arrays or asks the Audio67606_PlaylistManager service to load or expand it; the
 * manager answers with local broadcasts that PlaylistManagerReceiver turns into a new mPlaylist.
 * onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so every service-dependent path must tolerate null services. The activity
 * keeps its own mPlaylist while the service holds its own list, and isCurrentPlaylistActive
 * decides whether the controls mirror the service or show the idle state. Shuffle and repeat modes
 * persist in shared preferences, context-menu actions cover playback, caching, sharing and setting
 * a track as a system sound, and track-info dialogs are filled by background metadata tasks.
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

public class Audio67606 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Keys in the activity's own getPreferences store, written by saveListPosition; only
	 * LIST_INDEX is read back, by restoreListPosition.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Keys in the shared "com.brirotec.touba.AudioActivity" preferences. The stored values are enum
	 * names and are read back with valueOf, so renaming an enum constant makes valueOf throw on a
	 * value saved earlier. The key strings must stay as they are, or saved modes are lost.
	 */
	private static final String PREFS_SAVED_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_SAVED_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Intent extra holding a track index to start playing; onCreate reads it into mAutoPlayTrack
	 * only on a first launch, not when restoring saved state.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Context-menu group ids. onCreateItemContextMenu puts the action in the group id and the
	 * track index in the item id, and onContextItemSelected dispatches on the group.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_CACHED_TRACK = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_RESUME_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE_TRACK = 19;

	/**
	 * Request codes 1 to 3 double as the pending sound type and as the permission request code, so
	 * onRequestPermissionsResult can tell which RingtoneManager type to set.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult retries the pending
	 * sound action when it comes back with this code.
	 */
	private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

	/**
	 * Ids used with showDialog, onCreateDialog and onPrepareDialog; the progress dialog starts the
	 * metadata fetch and the info dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean sEnabled = true;
	/**
	 * Shared by all instances because it is static; shouldShowAds asks it whether ads may be
	 * shown.
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

	private int mControlsBackgroundColor;
	/**
	 * Last text passed to setTrackTitle; compared with the no_track string to decide whether a new
	 * title may overwrite it, and saved across recreation.
	 */
	private String mStatusText;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy, so it is null before
	 * binding and many methods check it first.
	 */
	private AudioService mAudioService;
	private AudioServiceReceiver mAudioServiceReceiver;
	private boolean mCacheBound;
	private AudioCacheService mAudioCacheService;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * At most one cache pass is kept; syncCache cancels the previous one and onStop cancels the
	 * current one.
	 */
	private CacheSyncTask mCacheSyncTask;
	private View mTrackInfoView;
	/**
	 * Track-info fields are filled before DIALOG_TRACK_INFO is shown, read by onPrepareDialog, and
	 * written to and restored from the instance state bundle.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog works and saved as a
	 * parcelable, so a recreated activity restarts the fetch and loads its playlist with a maximum
	 * age of zero.
	 */
	AudioItem mPendingTrackItem;
	TrackInfoTask mTrackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch reported an error; isNewHtml returns false
	 * for it, so the next request shows empty stream info instead of fetching again.
	 */
	volatile String mLastBadHtml;
	/**
	 * True when the resource arrays need expanding through the playlist manager; it decides
	 * whether the playlist is saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean mPlaylistIsExpandable;
	/**
	 * Asks refreshList or onServiceConnected to start track 0 once both the playlist and the
	 * service are ready; cleared after use.
	 */
	private boolean mAutoPlayPending;
	private boolean mRetainingConfig;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	private MenuItem mRefreshMenuItem;
	/**
	 * Set when refresh progress was requested before the options menu existed, so
	 * onCreateOptionsMenu can show it once the refresh item is found.
	 */
	private boolean mStartProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; only expandable playlists can be refreshed.
	 */
	private boolean mNeedRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; both dialog buttons and cancel
	 * reset it, and it is saved across recreation.
	 */
	boolean mShowingTrackInfo;
	private Playlist mPlaylist;
	private PlaybackTimer mPlaybackTimer;
	private SeekBar mProgressBar;
	private TextView mElapsedText;
	private TextView mTotalText;
	private TextView mTitleText;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	/**
	 * Index passed to StationNames.getName when no track text is available for sharing; it stays
	 * -1 here.
	 */
	int mLastIndex = -1;
	/**
	 * Sound type (a REQUEST_CODE_* value) and track index of a set-as-sound action waiting for a
	 * permission; -1 in both means nothing pending, and every exit path resets them.
	 */
	private int mPendingType = -1;
	private int mPendingIndex = -1;
	private PlayerType mPlayerType = PlayerType.STREAM;
	private Toast mToast = null;
	/**
	 * Starting colours; applyColors replaces them during onCreate.
	 */
	private int mPrimaryColor = -536870913;
	private int mAccentColor = -536870913;
	/**
	 * bindService is called in onStart only when neither flag is set, so the audio service is not
	 * bound twice while a bind is in flight; onStop clears both.
	 */
	private boolean mServiceBound = false;
	private boolean mBindingPending = false;
	/**
	 * Feature switches that gate the matching context-menu and options-menu entries; all start
	 * enabled.
	 */
	private boolean mRingtoneEnabled = true;
	private boolean mNotificationEnabled = true;
	private boolean mAlarmEnabled = true;
	private boolean mShareTrackEnabled = true;
	private boolean mShareEnabled = true;
	/**
	 * Phase of the elapsed-time blink, flipped on each blinker tick.
	 */
	private boolean mElapsedVisible = false;
	/**
	 * Created with the activity on its main thread, so runnables posted here run on that thread
	 * and may touch views and dialogs.
	 */
	private final Handler mHandler = new Handler();
	private int mDisplayRotation = -1;
	/**
	 * Track index to start once the playlist and service are ready; -1 means none, and it is reset
	 * after being used once.
	 */
	private int mAutoPlayTrack = -1;

	/**
	 * Handles binding to the audio service: reconciles the two playlists, then runs any pending
	 * auto-play.
	 */
	private ServiceConnection mAudioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder; any other binder type would throw
			// ClassCastException here.
			mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			mServiceBound = true;

			// Controls are refreshed before the playlist reconciliation so the UI reflects the
			// service's state right away.
			updateControls();

			// A paused track of this playlist makes the elapsed time blink.
			if (mAudioService != null && isCurrentPlaylistActive()
					&& mAudioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (mPlaylist != null && mAudioService != null) {
				Playlist playlist = mAudioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					// When the service already plays this playlist, its instance replaces ours so
					// the list shows the service's current index and state; auto-play is turned
					// off so the service does not start on its own.
					if (mPlaylist.isSamePlaylist(playlist)) {
						mPlaylist = playlist;
						mAudioService.startPosition = 0;
						mAudioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				} else {
					// The service has no tracks, so it takes ours. The start position is reset and
					// auto-play is turned off so it does not restart anything by itself.
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startPosition = 0;
					mAudioService.setAutoPlay(false);
				}

				// An explicit track index wins over the generic pending flag; both are cleared so
				// each request plays only once.
				if (mAutoPlayTrack >= 0) {
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mAutoPlayPending = false;
				} else if (mAutoPlayPending) {
					playTrack(0);
					mAutoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; mAudioService keeps its reference until onDestroy.
			mServiceBound = false;
		}
	};

	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cache service must be selected and prefetched before syncCache runs, since the
			// cache pass reads its entries through mAudioCacheService.
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			mCacheBound = true;

			mAudioCacheService.selectFile("audio_cache.dat");
			mAudioCacheService.prefetch("Audio67606_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			mCacheBound = false;
			mPlaybackTimer = null;
		}
	};

	// Toggles the elapsed time text on and off while playback is paused.
	private BlinkTimer mTitleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the elapsed text and then flips the phase, so the text
			// alternates on every tick.
			if (mElapsedText != null) {
				if (mElapsedVisible)
					mElapsedText.setVisibility(View.VISIBLE);
				else
					mElapsedText.setVisibility(View.INVISIBLE);

				mElapsedVisible = !mElapsedVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second; it reposts itself only while playing, so pausing
	 * or stopping ends the loop, and a position of -1 is shown as 0:00.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (mAudioService != null) {
				if (mProgressBar != null) {
					final int position = mAudioService.getPosition();
					if (position != -1) {
						mProgressBar.setProgress(position);
						setElapsedTime(TimeFormatter.format(position));
					} else {
						mProgressBar.setProgress(position);
						setElapsedTime("0:00");
					}
					if (mAudioService.isPlaying())
						mProgressBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * The progress spinner lives in the refresh menu item; if the menu is not built yet the
	 * request is remembered in mStartProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean showingProgress = false;
		if (mRefreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.refresh_progress);
			showingProgress = true;
		}
		mStartProgressWhenReady = !showingProgress;
	}

	/**
	 * Clearing mStartProgressWhenReady as well keeps a later menu rebuild from showing the spinner
	 * again.
	 */
	private void hideRefreshProgress() {
		if (mRefreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, null);
		}
		mStartProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call because onStop nulls it. With this playlist active in the
	 * service it enables seeking and mirrors title, position and duration; otherwise it resets
	 * everything to the no_track state.
	 */
	private void updateControls() {
		mProgressBar = (SeekBar) findViewById(R.id.seekbar);
		if (mProgressBar != null) {
			if (mAudioService != null && isCurrentPlaylistActive()) {
				mProgressBar.setEnabled(true);
				if (mAudioService.hasTrack()) {
					mProgressBar.setMax(mAudioService.getDuration());

					// The service title is taken only when no title view is cached, no status text
					// exists, or the status shows the no_track placeholder, so a title set by a
					// broadcast is kept.
					if (mTitleText == null || mStatusText == null
							|| mStatusText.equals(getString(R.string.no_track))) {
						setTrackTitle(mAudioService.getNowPlayingText());
					}

					final int position = mAudioService.getPosition();
					if (position != -1) {
						mProgressBar.setProgress(position);
						setElapsedTime(TimeFormatter.format(position));
					} else {
						mProgressBar.setProgress(0);
						setElapsedTime("0:00");
					}

					final int duration = mAudioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Starts the periodic position updater only while playing; a paused track
					// stays frozen.
					if (mAudioService.isPlaying()) {
						mProgressBar.postDelayed(mProgressUpdater, 1000L);
					}
				} else {
					mProgressBar.setProgress(0);
				}

				// A new listener is set on every call. Only user drags seek the service, and only
				// when this playlist is active, so a drag on another list's progress does not move
				// playback.
				mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && mAudioService != null) {
							if (isCurrentPlaylistActive()) {
								mAudioService.seekTo(progress);
							}
							setElapsedTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(mAudioService.isPlaying());
				return;
			}

			// Inactive path, reached when the service plays another playlist or has none; the list
			// is redrawn so its rows reflect that.
			mProgressBar.setEnabled(false);
			mProgressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setElapsedTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * intent starts, so the service finds it when it handles the action.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.brirotec.touba.Audio67606.PlaylistManager.action.SAVE", null, this,
				Audio67606_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67606_playlist.json");
		Audio67606_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	/**
	 * Leaves the elapsed text visible after stopping so it is not stuck in the hidden blink phase.
	 */
	private void stopTitleBlink() {
		if (mTitleBlinker != null && mElapsedText != null) {
			mTitleBlinker.stop();
			mElapsedText.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink() {
		if (mTitleBlinker != null) {
			mTitleBlinker.start();
		}
	}

	/**
	 * Builds share text as the title followed by the non-empty album, artist and year in
	 * parentheses; for example title Song, artist Band, year 1999 and no album give Song (Band,
	 * 1999). Remote items add their URI, a titleless item falls back to its URI, and the result is
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String titleText = item.title;
			if (titleText != null && titleText.length() > 0) {
				final String albumText = item.album;
				final String artistText = item.artist;
				final String yearText = item.year;

				boolean haveAlbumText = (albumText != null && albumText.length() > 0);
				boolean haveArtistText = (artistText != null && artistText.length() > 0);
				boolean haveYearText = (yearText != null && yearText.length() > 0);

				if (haveAlbumText || haveArtistText || haveYearText) {
					String details = titleText + " (";
					if (haveAlbumText) {
						details += albumText;
						if (haveArtistText) {
							details += ", " + artistText;
						}
						if (haveYearText) {
							details += ", " + yearText;
						}
					} else if (haveArtistText) {
						details += artistText;
						if (haveYearText) {
							details += ", " + yearText;
						}
					} else if (haveYearText) {
						details += yearText;
					}
					titleText = details + ")";
				}

				trackInfo = item.isRemote()
						? (titleText.length() > 0 ? titleText + " " : titleText) + item.uri
						: titleText;
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0)
					trackInfo = item.uri;
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; callers pass 0 to force a
	 * fresh result or 86,400,000 ms, which is 24 hours.
	 */
	private void loadPlaylist(long maxAgeMs) {
		final Intent intent = new Intent("com.brirotec.touba.Audio67606.PlaylistManager.action.LOAD", null, this,
				Audio67606_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67606_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for a live stream. ShoutcastInfo.empty() is compared by
	 * reference, so any other instance counts as real data; a non-zero status reads as online and
	 * artist, album and year are cleared.
	 */
	private void fillStreamInfo(AudioItem item, ShoutcastInfo shoutcast) {
		String description;
		if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");

			// With a summary the title reads "<title>", two line breaks, then "<summary>".
			mTrackInfoTitle = shoutcast.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + shoutcast.getSongTitle()
					: item.title;
			description = getString(shoutcast.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(shoutcast.currentListeners),
							Integer.valueOf(shoutcast.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcast.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcast.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate));
		} else {
			mTrackInfoTitle = item.title;
			description = "";
		}

		mTrackInfoShoutcast = description;

		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";

		mTrackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item first so a cancel or restart does not act on this finished
	 * fetch, then posts the dialog work to the handler's thread.
	 */
	private void showStreamInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		mTrackInfoTask = null;
		mPendingTrackItem = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillStreamInfo(item, shoutcast);

					mTrackInfoScrollY = 0;

					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent colour; SHUFFLE keeps the current icon and
	 * uses the primary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = mAccentColor;
				break;

			case SHUFFLE:
				color = mPrimaryColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both our playlist and the service's. The service list is shuffled only
	 * when its order differs from ours, so when both are the same object it is not shuffled a
	 * second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String hint) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}

		Playlist playlist = null;
		if (mAudioService != null)
			playlist = mAudioService.getPlaylist();
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (mPlaylist != null ? !playlist.hasSameOrder(mPlaylist) : true)) {
				playlist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name; readSavedShuffleMode converts it back with valueOf.
				editor.putString(PREFS_SAVED_SHUFFLE_MODE, mode.name());
				// commit writes synchronously, so the saved mode is already stored when
				// getShuffleMode reads it next.
				editor.commit();
			}
		}
		if (hint != null && hint.length() > 0) {
			showToast(hint);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent colour; ONE_TRACK and ALL_TRACKS use the
	 * primary colour with the repeat-one and plain icons.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = mAccentColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = mPrimaryColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = mPrimaryColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service and our playlist both get the mode, then the indicator and the saved preference
	 * follow; a null or empty hint shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String hint) {
		if (mAudioService != null)
			mAudioService.setRepeatMode(mode);

		if (mPlaylist != null)
			mPlaylist.repeatMode = mode;

		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_SAVED_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (hint != null && hint.length() > 0) {
			showToast(hint);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible; pause appears only when the service is playing and
	 * our playlist is the active one.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean displayStatus = (isPlaying && isCurrentPlaylistActive());
		if (mPlayButton == null)
			mPlayButton = (ImageButton) findViewById(R.id.play);
		if (mPlayButton != null) {
			if (displayStatus)
				mPlayButton.setVisibility(View.GONE);
			else
				mPlayButton.setVisibility(View.VISIBLE);
		}

		if (mPauseButton == null)
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mPauseButton != null) {
			if (displayStatus)
				mPauseButton.setVisibility(View.VISIBLE);
			else
				mPauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise true only if the
	 * cache file exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return mAudioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(mAudioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null URL other than the last one whose metadata fetch reported an error.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(mLastBadHtml);
	}

	/**
	 * Records the action as pending, then needs WRITE_EXTERNAL_STORAGE. Without it the user sees
	 * an explanation first when Android asks for one, and the permission request reuses the type
	 * as its code so onRequestPermissionsResult can finish the job.
	 */
	private void setRingtoneOrSound(int type, int index) {
		mPendingType = type;
		mPendingIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				final String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// mPendingType holds the same type that was passed in, stored above
							// before the dialog opened.
							ActivityCompat.requestPermissions(Audio67606.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, mPendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							mPendingType = -1;
							mPendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						mPendingType = -1;
						mPendingIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			return;
		}

		// With permission granted the request code maps to its RingtoneManager type; unknown codes
		// do nothing.
		switch (type) {
		case REQUEST_CODE_RINGTONE:
			setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_CODE_NOTIFICATION:
			setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_ALARM:
			setTrackAs(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Cleared once the attempt is made, successful or not.
		mPendingType = -1;
		mPendingIndex = -1;
	}

	// Hands the service's playlist over to the freshly loaded one, keeping the current track.
	private void syncServicePlaylist(Playlist playlist) {
		if (mAudioService != null && playlist != null) {
			final Playlist current = mAudioService.getPlaylist();
			if (current != null) {
				Playlist.sync();
				// When the service's list differs from ours, the freshly loaded list is adopted
				// only if it is the same playlist; otherwise the service is left untouched.
				if (!current.matches(mPlaylist)) {
					if (!current.isSamePlaylist(playlist)) {
						return;
					}
					// If the service list's index does not point at the item the service is
					// playing, the item is looked up in the new list by identity and then by URI;
					// for example a playing URI found at row 4 makes row 4 current.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), mAudioService.getCurrentItem())) {
						final AudioItem item = mAudioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The loaded list inherits the service's playback state so rows and controls show
				// it.
				playlist.playbackState = mAudioService.getState();
			}
			mAudioService.setPlaylist(playlist);
			// The start position is reset so the hand-over does not resume at an old offset.
			mAudioService.startPosition = 0;
		}
	}

	/**
	 * One Toast instance is reused, so quick successive messages replace each other instead of
	 * queueing; empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(text);
				mToast.show();
			}
		}
	}

	/**
	 * Stores the pending action and asks the user to open the write-settings screen for this
	 * package; onActivityResult retries the action on return if permission was granted.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		mPendingType = requestCode;
		mPendingIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.brirotec.touba"));
							Audio67606.this.startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							mPendingType = -1;
							mPendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						mPendingType = -1;
						mPendingIndex = -1;
					}
				});
	}

	/**
	 * Looks the view up once and caches it; a missing view is silently ignored.
	 */
	private void setTotalTime(String text) {
		if (mTotalText == null)
			mTotalText = (TextView) findViewById(R.id.time_total);
		if (mTotalText != null) {
			mTotalText.setText(text);
		}
	}

	/**
	 * A colour of -1 means take the text colour of the toolbar theme; if that theme attribute is
	 * absent, the previous primary colour stays. The accent is the theme's secondary text colour
	 * derived from the primary, or the primary itself without a toolbar theme.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				mPrimaryColor = color;
			}
		} else {
			mPrimaryColor = color;
		}
		mAccentColor = mPrimaryColor;
		final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			mAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					mPrimaryColor);
		}

		ImageView control = (ImageView) findViewById(R.id.play);
		if (control != null)
			control.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
		control = (ImageView) findViewById(R.id.pause);
		if (control != null)
			control.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(mPrimaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(mPrimaryColor);
		control = (ImageView) findViewById(R.id.prev);
		if (control != null)
			control.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
		control = (ImageView) findViewById(R.id.next);
		if (control != null)
			control.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
		control = (ImageView) findViewById(R.id.indicator_shuffle);
		if (control != null)
			control.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		control = (ImageView) findViewById(R.id.indicator_repeat);
		if (control != null)
			control.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(mPrimaryColor);
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid item, not a live stream, and for
	 * ringtones a phone radio. The work is done by SetRingtoneService, whose result arrives at
	 * SetRingtoneReceiver.
	 */
	private void setTrackAs(int index, int type) {
		if (isStorageMounted()) {
			if (mPlaylist != null) {
				final AudioItem item = mPlaylist.isValidIndex(index) ? mPlaylist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setElapsedTime(String text) {
		if (mElapsedText == null)
			mElapsedText = (TextView) findViewById(R.id.time_current);
		if (mElapsedText != null) {
			mElapsedText.setText(text);
		}
	}

	/**
	 * Marks the index current in our list, hands the list to the service and starts the play
	 * action. If the service is not bound yet it is bound with the same intent and updateControls
	 * runs later from onServiceConnected.
	 */
	private void playTrack(int index) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		// An index the adapter cannot resolve gives no item, and nothing is played.
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && mAudioService != null) {
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.startPosition = 0;
			mAudioService.setAutoPlay(false);

			final Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
			intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces setTrackTitle to look the view up again and lets updateControls take the
			// service title.
			mTitleText = null;
			if (!mServiceBound) {
				mBindingPending = true;
				bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Always records the text in mStatusText, even when no title view exists, so it can be saved
	 * and compared later.
	 */
	private void setTrackTitle(String text) {
		mStatusText = text;
		if (mTitleText == null) {
			mTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (mTitleText != null) {
			mTitleText.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Returns the fixed string audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a fresh playlist built from the current modes and ids before starting EXPAND, then
	 * passes the resource array ids. The manager saves after expanding and replies with
	 * PLAYLIST_EXPANDED or ERROR, which hide the spinner shown here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.brirotec.touba.Audio67606.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio67606_PlaylistManager.class);

		final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.key = "Audio67606/playlist_31";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.playlistId = getClass().getName();
		Audio67606_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67606_track_files);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67606_track_titles);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio67606_track_descriptions);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio67606_track_types);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67606_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the scroll and resynchronises the cache.
	 */
	private void refreshList() {
		if (mRecyclerView == null)
			return;

		if (mRecyclerView.getAdapter() == null) {
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist,
					R.layout.audio_list_row_audio67606));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}

		restoreListPosition();
		syncCache();

		// Auto-play starts only when the service is stopped, or paused on a different playlist, so
		// a track of this playlist that is already loaded is not restarted.
		if (mPlaylist != null && mAudioService != null) {
			if (mAutoPlayTrack >= 0) {
				final boolean trackIsActive = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !trackIsActive)) {
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
			} else {
				// Without a pending request the method returns here and leaves the flag as it is.
				if (!mAutoPlayPending)
					return;
				final boolean trackIsActive = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !trackIsActive)) {
					playTrack(0);
				}
			}
			// Reached only after an auto-play request was considered, whether or not it played.
			mAutoPlayPending = false;
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it.
	 */
	private void resetProgress() {
		if (mProgressBar == null)
			mProgressBar = (SeekBar) findViewById(R.id.seekbar);
		if (mProgressBar != null)
			mProgressBar.setProgress(0);
		setElapsedTime("0:00");
	}

	/**
	 * Private preferences file holding the saved shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. readSavedRepeatMode falls back to OFF when nothing is stored, so
	 * the playlist or service values are used only if the preferences file is unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();

		if (repeatMode == null) {
			if (mPlaylist != null) {
				repeatMode = mPlaylist.repeatMode;
			} else if (mAudioService != null) {
				repeatMode = mAudioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as the default, so with a preferences file the
	 * result is never null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

		if (shuffleMode == null) {
			if (mPlaylist != null) {
				shuffleMode = mPlaylist.shuffleMode;
			} else if (mAudioService != null) {
				shuffleMode = mAudioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final String value = prefs.getString(PREFS_SAVED_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		final SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			final String value = prefs.getString(PREFS_SAVED_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		return shuffleMode;
	}

	/**
	 * Reads the activity's private preferences, not the shared mode file; no saved index scrolls
	 * to the top.
	 */
	private void restoreListPosition() {
		final SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			final int listIndex = state.getInt(LIST_INDEX, 0);
			if (mLayoutManager != null)
				mLayoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		if (mLayoutManager != null) {
			int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			final SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				final SharedPreferences.Editor stateEditor = state.edit();
				if (stateEditor != null) {
					stateEditor.putInt(LIST_INDEX, listIndex);

					if (mPlaylist != null) {
						stateEditor.putString(PLAYER_STATE, mPlaylist.playbackState.name());
						stateEditor.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
					}

					stateEditor.commit();
				}
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The gate for most UI updates: true only when the service is known and holds the same
	 * playlist as ours.
	 */
	private boolean isCurrentPlaylistActive() {
		return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
	}

	/**
	 * Below Android 6.0 no special permission is needed to write system settings.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
	 * it.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			switch (telephonyManager.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				result = false;
				break;
			}
		}
		return result;
	}

	private static boolean isStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * A background of -1 leaves the controls' colour unchanged; the foreground goes to
	 * applyColors, where -1 means derive it from the theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			mControlsBackgroundColor = backgroundColor;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(mControlsBackgroundColor);
			}
		}

		applyColors(foregroundColor);
	}

	/**
	 * Nothing is added for an invalid index. Cache and playback entries appear only when the cache
	 * service is bound and the track is downloadable and not a live stream, and the sound and
	 * share entries follow their feature switches.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (mPlaylist != null && mPlaylist.isValidIndex(trackIndex)) {
			final AudioItem item = mPlaylist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
				// Cache entries follow the item's copy: play or delete it, cancel it while it
				// downloads, otherwise stream or download it.
				if (mAudioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
					final CacheItem cacheItem = mAudioCacheService.getItem(item.uri);
					// A finished download offers play and delete, a queued or running one offers
					// streaming and cancel, and any other state offers stream, download-and-play
					// and download.
					if (cacheItem.downloaded) {
						menu.add(CONTEXT_MENU_PLAY_TRACK, trackIndex, 0, R.string.audio_context_menu_play);
						menu.add(CONTEXT_MENU_DELETE_TRACK, trackIndex, 0, R.string.audio_context_menu_delete_download);
					} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_RESUME_TRACK, trackIndex, 0, R.string.audio_context_menu_play_stream);
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(CONTEXT_MENU_RESUME_TRACK, trackIndex, 0, R.string.audio_context_menu_play_stream);
						menu.add(CONTEXT_MENU_PLAY_CACHED_TRACK, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						menu.add(CONTEXT_MENU_DOWNLOAD_TRACK, trackIndex, 0, R.string.audio_context_menu_download);
					}
					// Pause and stop are offered only for the current track of the active
					// playlist, and pause only while it is playing.
					if (mAudioService != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
						if (mAudioService.isPlaying())
							menu.add(CONTEXT_MENU_PAUSE_TRACK, trackIndex, 0, R.string.audio_context_menu_pause);
						menu.add(CONTEXT_MENU_STOP_TRACK, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					menu.add(CONTEXT_MENU_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs a phone radio, matching the check in setTrackAs.
			if (mRingtoneEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (mNotificationEnabled)
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			if (mAlarmEnabled)
				menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (mShareTrackEnabled)
				menu.add(CONTEXT_MENU_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Negative indices are ignored; any other row starts playback of that track.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0)
			return;
		playTrack(index);
		getEventName();
		getString(R.string.Audio67606_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio67606_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * On return from the write-settings screen the pending sound action is retried if the
	 * permission is now granted, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				if (mPendingType != -1 && mPendingIndex != -1) {
					setRingtoneOrSound(mPendingType, mPendingIndex);
				}
			} else {
				mPendingType = -1;
				mPendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends our current index, or 0 without a playlist. Previous and next go to the service
	 * only when our playlist is active; otherwise they just move our list's cursor and redraw it.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		final int id = view.getId();
		if (id == R.id.play) {
			if (mAudioService != null) {
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.startPosition = 0;
				final Intent intent = new Intent(mAudioService.getPlayAction(), null, this,
						mAudioService.getClass());
				intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
						mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio67606_activity_title);
			}
		} else if (id == R.id.pause) {
			if (mAudioService != null) {
				startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (mAudioService != null) {
				startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistActive()) {
				startService(new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass()));
				return;
			}
			if (mPlaylist != null) {
				mPlaylist.previous();
				final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
				return;
			}
			if (mPlaylist != null) {
				mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, judged by the saved mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the track index; -1 marks an item not built by onCreateItemContextMenu.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		if (groupId == CONTEXT_MENU_SHOW_TRACK_INFO) {
			if (mPlaylist != null) {
				final AudioItem track = mPlaylist.getItem(trackIndex);
				if (track != null) {
					// The item is recorded first because onPrepareDialog for the progress dialog
					// reads it to start the fetch.
					mPendingTrackItem = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		// The three sound actions check the write-settings permission first and otherwise route
		// through requestWriteSettings.
		switch (groupId) {
		case CONTEXT_MENU_RINGTONE:
			if (mRingtoneEnabled) {
				if (canWriteSettings())
					setRingtoneOrSound(REQUEST_CODE_RINGTONE, trackIndex);
				else
					requestWriteSettings(REQUEST_CODE_RINGTONE, trackIndex);
			}
			break;

		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (mNotificationEnabled) {
				if (canWriteSettings())
					setRingtoneOrSound(REQUEST_CODE_NOTIFICATION, trackIndex);
				else
					requestWriteSettings(REQUEST_CODE_NOTIFICATION, trackIndex);
			}
			break;

		case CONTEXT_MENU_ALARM_SOUND:
			if (mAlarmEnabled) {
				if (canWriteSettings())
					setRingtoneOrSound(REQUEST_CODE_ALARM, trackIndex);
				else
					requestWriteSettings(REQUEST_CODE_ALARM, trackIndex);
			}
			break;

		case CONTEXT_MENU_SHARE_TRACK:
			if (mShareTrackEnabled) {
				Intent shareIntent = null;
				if (mPlaylist != null) {
					final AudioItem track = mPlaylist.getItem(trackIndex);
					if (track != null) {
						String trackInfo = describeTrack(track);
						if (trackInfo.length() == 0)
							trackInfo = getString(R.string.listening_to, StationNames.getName(this, mLastIndex));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

		// Builds a deferred play intent and hands it to the cache service, which fires it once the
		// download completes. It carries the playlist id, manager prefix, title and a load intent
		// so the playlist can be reloaded.
		case CONTEXT_MENU_PLAY_CACHED_TRACK:
			if (mPlaylist != null) {
				final AudioItem track = mPlaylist.getItem(trackIndex);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Separate request codes from IdGenerator keep the two PendingIntents
					// distinct, since PendingIntents that differ only in extras would otherwise be
					// treated as the same one.
					final int requestId = IdGenerator.next();
					final Playlist playlist = mPlaylist;
					final String title = track.title;
					final Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
							Audio67606_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
					}
					final Intent managerIntent = Audio67606_PlaylistManager.createLoadIntent(this,
							"Audio67606_playlist.json");
					playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));

					final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
					if (pendingIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with auto-play is started so it still works unbound.
						if (mAudioCacheService != null) {
							mAudioCacheService.download(track.uri, false, true, pendingIntent);
						} else {
							final Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}
						getEventName();
						getString(R.string.Audio67606_activity_title);
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CONTEXT_MENU_DOWNLOAD_TRACK:
			if (mPlaylist != null) {
				final AudioItem track = mPlaylist.getItem(trackIndex);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Same bound-or-intent split as above, but without auto-play.
					if (mAudioCacheService == null) {
						final Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brirotec.touba.extra.FROM_URI", track.uri);
						intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						mAudioCacheService.downloadFile(track.uri);
					}
				}
			}
			break;

		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; unbound, the action is ignored.
			if (mPlaylist != null && mAudioCacheService != null) {
				final AudioItem track = mPlaylist.getItem(trackIndex);
				if (track != null) {
					mAudioCacheService.cancelDownload(track.uri);
				}
			}
			break;

		case CONTEXT_MENU_PLAY_TRACK:
		case CONTEXT_MENU_RESUME_TRACK:
			playTrack(trackIndex);
			getEventName();
			getString(R.string.Audio67606_activity_title);
			break;

		case CONTEXT_MENU_PAUSE_TRACK:
			if (mAudioService != null && mPlaylist != null
					&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
				// Pause and stop act only on the current track of the active playlist, and first
				// clear the start position and auto-play.
				mAudioService.startPosition = 0;
				mAudioService.setAutoPlay(false);
				startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
			}
			break;

		case CONTEXT_MENU_STOP_TRACK:
			if (mAudioService != null && mPlaylist != null
					&& mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
				mAudioService.startPosition = 0;
				mAudioService.setAutoPlay(false);
				startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
			}
			break;

		// For the current track of the active playlist it seeks to 0 and resets the saved cache
		// progress; for any other track only the saved progress is reset, which needs the cache
		// service.
		case CONTEXT_MENU_REWIND:
			if (mAudioService != null && mPlaylist != null) {
				boolean rewound = false;
				if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
					mAudioService.startPosition = 0;
					mAudioService.setAutoPlay(false);
					mAudioService.seekTo(0);
					if (mAudioCacheService != null) {
						mAudioCacheService.setProgress(mPlaylist.getUri(trackIndex), 0);
					}
					rewound = true;
				} else if (mAudioCacheService != null) {
					mAudioCacheService.setProgress(mPlaylist.getUri(trackIndex), 0);
					rewound = true;
				}
				if (rewound) {
					final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Bound cache service deletes directly; otherwise a DELETE intent is sent.
		case CONTEXT_MENU_DELETE_TRACK:
			if (mPlaylist != null) {
				final AudioItem track = mPlaylist.getItem(trackIndex);
				if (track != null) {
					if (mAudioCacheService == null) {
						final Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brirotec.touba.extra.FROM_URI", track.uri);
						startService(intent);
					} else {
						mAudioCacheService.deleteCachedFile(track.uri);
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
	 * Inflates the controls, wires the buttons and list, and restores dialog and title state from
	 * the bundle. If the playlist manager is idle the playlist is loaded, when expandable, or
	 * built directly from resources; if the manager is busy its result arrives later as a
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio67606_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
			stub.setInflatedId(ViewStub.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (mPlayButton == null)
			mPlayButton = (ImageButton) findViewById(R.id.play);
		if (mPlayButton != null)
			mPlayButton.setOnClickListener(this);

		if (mPauseButton == null)
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mPauseButton != null)
			mPauseButton.setOnClickListener(this);

		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);

		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);

		final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		boolean startedGettingShoutcast = false;
		if (savedInstanceState != null) {
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			mPendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (mPendingTrackItem != null)
				startedGettingShoutcast = true;
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			mStatusText = savedInstanceState.getString("StatusText");
			if (mStatusText != null)
				setTrackTitle(mStatusText);

			mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Read only on a first launch; after recreation the saved state drives the screen
			// instead.
			mAutoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		mAutoPlayPending = false;

		if (!Audio67606_PlaylistManager.isLoading(this)) {
			mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio67606_track_types,
					R.array.Audio67606_track_files);
			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				// A pending or open track-info dialog forces a fresh playlist with maximum age 0;
				// otherwise a saved one up to 86,400,000 ms (24 hours) old is accepted.
				final long maxAgeMs = (mShowingTrackInfo || startedGettingShoutcast) ? 0L : 86400000L;
				loadPlaylist(maxAgeMs);
			} else {
				final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.key = "Audio67606/playlist_31";
				final Playlist.PlaylistExpander expander = pe.fromResources(this,
						R.array.Audio67606_track_files,
						R.array.Audio67606_track_titles,
						R.array.Audio67606_track_descriptions,
						R.array.Audio67606_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				mPlaylist = expander.build();

				refreshList();
			}
		} else {
			// With a saved bundle these flags were restored above; on a first launch they are
			// computed from the resources.
			if (savedInstanceState == null) {
				mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio67606_track_types,
						R.array.Audio67606_track_files);
			}
			if (Audio67606_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			mDisplayRotation = display.getRotation();

		// -1 makes applyColors take the primary colour from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll position.
			mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(mTrackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							mShowingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							mShowingTrackInfo = false;
						}
					}).create();
			break;

		case DIALOG_GETTING_TRACK_INFO: {
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog interrupts the running fetch and forgets the
					// pending item, so no result dialog appears later.
					if (mTrackInfoTask != null) {
						mTrackInfoTask.cancel(true);
						mTrackInfoTask = null;
						mPendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (mShareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (mNeedRefreshAction) {
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenReady)
				showRefreshProgress();
		} else {
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// The running info task is interrupted so its callback does not post a dialog for a
		// destroyed activity.
		if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mPendingTrackItem = null;

		mAudioService = null;

		super.onDestroy();
	}

	/**
	 * When a case returns false, super.onOptionsItemSelected also gets the item, as the two
	 * shuffle entries do.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so refreshList can restore it on the
			// new list.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getString(R.string.Audio67606_activity_title);
			result = true;
			break;

		case R.id.repeat_mode_all:
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			} else {
				result = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			} else {
				result = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			} else {
				result = false;
			}
			break;

		// Prefers the service's now-playing text plus the URI for remote tracks, then our current
		// item; an empty result falls back to the station name.
		case R.id.share: {
			String trackInfo = "";
			if (mAudioService != null && mAudioService.hasTrack()) {
				final String currentTrackTitle = mAudioService.getNowPlayingText();
				if (currentTrackTitle != null && currentTrackTitle.length() > 0
						&& !currentTrackTitle.equals(getString(R.string.no_track))) {
					trackInfo = getString(R.string.listening_to, currentTrackTitle);
				}

				final AudioItem currentTrack = mAudioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isRemote()) {
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += currentTrack.uri;
				}
			} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
				trackInfo = describeTrack(mPlaylist.getCurrentItem());
			}

			if (trackInfo.length() == 0)
				trackInfo = getString(R.string.listening_to, StationNames.getName(this, mLastIndex));

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			startActivity(shareIntent);
			result = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;

		case R.id.stop:
			if (mAudioService != null) {
				startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
			}
			result = true;
			break;

		default:
			result = false;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved on every pause so restoreListPosition finds it after
		// recreation or a reload.
		saveListPosition();

		mRetainingConfig = false;
	}

	/**
	 * Each info section is shown only when its text is non-empty, with heading and divider hidden
	 * together; the description's scroll offset is restored in a post, after the text has been
	 * set.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (mShowingTrackInfo && mTrackInfoView != null) {
				TextView text;
				View line, heading;
				text = (TextView) mTrackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ? mTrackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				heading = mTrackInfoView.findViewById(R.id.artist_heading);
				line = mTrackInfoView.findViewById(R.id.artist_line);
				text = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(mTrackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.album_heading);
				line = mTrackInfoView.findViewById(R.id.album_line);
				text = (TextView) mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(mTrackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.year_heading);
				line = mTrackInfoView.findViewById(R.id.year_line);
				text = (TextView) mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(mTrackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				line = mTrackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(mTrackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = mTrackInfoView.findViewById(R.id.description_heading);
				line = mTrackInfoView.findViewById(R.id.description_line);
				text = (TextView) mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(mTrackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scroller = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the fetch: live streams use MetadataFetchTask unless their URI failed
			// before, assets use AssetInfoTask, and everything else uses StreamInfoTask.
			final AudioItem item = mPendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						mPendingTrackItem = item;
						final MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
							@Override
							public void onError(String url, int errorCode) {
								// Remembering the URI makes the next request for this stream show
								// empty info without fetching.
								mLastBadHtml = item.uri;
							}

							@Override
							public void onShoutcastInfo(ShoutcastInfo shoutcast) {
								showStreamInfo(item, shoutcast);
							}
						};
						final MetadataFetchTask task = new MetadataFetchTask(callback);
						mTrackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showStreamInfo(item, ShoutcastInfo.empty());
					return;
				}

				mPendingTrackItem = item;
				final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final String title, final String album, final String artist,
							final String year) {
						// The result arrives through the listener; the dialog swap is posted to
						// the handler so it runs on the thread that created the activity.
						mTrackInfoTask = null;
						mPendingTrackItem = null;
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									// An empty title from the file falls back to the playlist
									// title.
									mTrackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
									mTrackInfoAlbum = album;
									mTrackInfoArtist = artist;
									mTrackInfoYear = year;
									mTrackInfoShoutcast = "";
									mTrackInfoDescription = item.description;

									mTrackInfoScrollY = 0;

									mShowingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(callback);
					mTrackInfoTask = task;
					try {
						final String uri = item.uri;
						final String folder = mPlaylist != null ? mPlaylist.folder : null;
						// With folder audio and uri a.mp3 the asset path is audio/a.mp3; a null or
						// empty folder uses the uri alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// An unopenable asset still shows the dialog, with only the playlist title
						// and description.
						e.printStackTrace();
						mTrackInfoTask = null;
						mPendingTrackItem = null;
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillStreamInfo(item, null);
									mTrackInfoScrollY = 0;
									mShowingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				// Reached for tracks that are neither live streams nor assets.
				final StreamInfoTask task = new StreamInfoTask(callback);
				mTrackInfoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// Without a pending item the progress dialog is removed in a post that runs after this
			// call returns.
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				final MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				final MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending sound type; on a grant the stored track index is used.
	 * Pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(mPendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(mPendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(mPendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		mPendingType = -1;
		mPendingIndex = -1;
	}

	/**
	 * On returning to the screen, an EXPANDED manager status triggers a fresh expansion and a
	 * SAVED status reloads the saved list if it is at most 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (mPlaylistIsExpandable) {
			AdManager.refresh();

			final PlaylistStatus playlistStatus = Audio67606_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the framework is keeping a retained instance; onPause resets the flag.
		mRetainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror the reads in onCreate; the scroll offset is read from the live dialog view only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (mPendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", mPendingTrackItem);
		savedInstanceState.putString("LastBad7Html", mLastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null) {
			final View scroller = mTrackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				mTrackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);

		savedInstanceState.putString("StatusText", mStatusText);
	}

	/**
	 * Binds the audio service with a START intent unless bound or binding, binds the cache
	 * service, and registers the three receivers only if not already registered.
	 */
	@Override
	public void onStart() {
		super.onStart();

		mPlayerType = PodcastPreferences.getPlayerType(this);

		// mBindingPending guards the gap between bindService and onServiceConnected.
		if (!mServiceBound && !mBindingPending) {
			mBindingPending = true;
			final Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
			bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!mCacheBound)
			bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);

		if (mAudioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
				mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
		}

		if (mSetRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null)
				mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
		}

		if (mPlaylistManagerReceiver == null) {
			final IntentFilter statusIntentFilter = new IntentFilter(
					"com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusIntentFilter.addAction("com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter.addAction("com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter.addAction("com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusIntentFilter.addAction("com.brirotec.touba.Audio67606.PlaylistManager.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null)
				mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, statusIntentFilter);
		}

		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are saved on every stop unless a save is already running.
		if (mPlaylistIsExpandable && !Audio67606_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		// Services are unbound and receivers unregistered here, matching onStart, so broadcasts
		// are not delivered to a stopped activity.
		if (mServiceBound) {
			unbindService(mAudioConnection);
			mServiceBound = false;
			mBindingPending = false;
		}
		if (mCacheBound) {
			unbindService(mCacheConnection);
			mCacheBound = false;
		}

		if (mAudioServiceReceiver != null) {
			mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mSetRingtoneReceiver != null) {
			mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again when the screen is next shown.
		mTitleText = null;
		mProgressBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reports SetRingtoneService's outcome; a missing type extra is treated as a ringtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

			if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set, getTypeName(type)));
			} else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
				showToast(getString(R.string.unable_to_set_sound, getTypeName(type)));
			}
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into UI updates: loaded and expanded lists replace
	 * mPlaylist, an unloaded list triggers expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before mPlaylist is replaced, against the old list; a service holding
				// no playlist still counts as current.
				boolean isCurrentPlaylist = true;
				if (mAudioService == null
						|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)) {
					isCurrentPlaylist = false;
				}

				// The saved modes are read before the new list arrives, so they override whatever
				// modes the loaded list carries.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlist = Audio67606_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);

					refreshList();

					updateModeIndicators();

					// The loaded list is saved back at once so the manager stores the modes just
					// applied.
					savePlaylist();

					if (isCurrentPlaylist) {
						// isCurrentPlaylist is true only when mAudioService was non-null above, so
						// the call is not on null.
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startPosition = 0;
					}

					updateControls();

					if (mAudioService != null && isCurrentPlaylistActive()
							&& mAudioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}

			if ("com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = true;
				if (mAudioService == null
						|| mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)) {
					isCurrentPlaylist = false;
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist playlist = Audio67606_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					mPlaylist = playlist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(mPlaylist);

					refreshList();

					updateModeIndicators();

					if (isCurrentPlaylist) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
				return;
			}

			// Only the ERROR broadcast enters this branch; PLAYLIST_SAVED has no effect here.
			if (!"com.brirotec.touba.Audio67606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.brirotec.touba.Audio67606.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus name.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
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
	 * Mirrors the service's broadcasts in the controls, but ignores all of them while another
	 * playlist is active in the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistActive())
				return;

			if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.brirotec.touba.extra.STATE");
				intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				// Preparing shows the new title and resets the position, with the pause button
				// visible.
				case Preparing:
					if (mAudioService != null) {
						setTrackTitle(mAudioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (mProgressBar != null)
						mProgressBar.setProgress(0);
					setElapsedTime("0:00");
					break;
				// Stopped blanks the title unless it already shows the no_track placeholder.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				default:
					break;
				}
				// Every state change redraws the list so the rows reflect it.
				final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
				if (mProgressBar != null) {
					final int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
					mProgressBar.setProgress(position);
					setElapsedTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped with a real title already shown, the
				// title is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped
						&& mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
				return;
			}

			// Only the ERROR broadcast reaches the title update; TRACK_CHANGED has no effect here.
			if (!"com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brirotec.touba.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache() {
		// Cancels any running pass so only one pass runs at a time.
		if (mCacheSyncTask != null)
			mCacheSyncTask.cancel(true);
		mCacheSyncTask = new CacheSyncTask();
		mCacheSyncTask.owner = this;
		mCacheSyncTask.execute();
	}

	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache before execute; the background pass reads the owner's playlist and
		 * services through it.
		 */
		Audio67606 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Both the playlist and the cache service are needed; without either the pass reports
			// no change.
			final Playlist playlist = owner.mPlaylist;
			boolean changed = false;
			if (playlist != null && owner.mAudioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With the audio service known, each entry is checked against the disk, queued
				// downloads start when auto-download is on, and stale playing marks are cleared.
				// Without it, only the disk check runs.
				if (owner.mAudioService != null) {
					final boolean trackIsActive = owner.mPlaylist.isSamePlaylist(owner.mAudioService.getPlaylist());
					// When our playlist is not active, AudioItem.empty() is compared instead of
					// the service's item.
					final AudioItem currentItem = trackIsActive ? owner.mAudioService.getCurrentItem()
							: AudioItem.empty();

					final int count = owner.mPlaylist.size();
					for (int j = 0; j < count && !isCancelled(); j++) {
						final AudioItem item = owner.mPlaylist.getItem(j);
						if (item == null)
							continue;

						final String uri = item.uri;
						final boolean isCurrent = item.isSameAs(currentItem);
						if (owner.mAudioCacheService.hasCacheEntry(uri)) {
							final CacheItem entry = owner.mAudioCacheService.getItem(uri);
							if (entry.downloaded) {
								// A downloaded entry whose file is gone, or whose cache is
								// disabled, loses its downloaded flag; for example deleting the
								// file on disk clears the flag on the next pass.
								if (!(cacheEnabled && owner.isCachedFileAvailable(entry.fileName))) {
									owner.mAudioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.isCachedFileAvailable(entry.fileName)) {
									owner.mAudioCacheService.setDownloaded(uri, true);
								} else {
									owner.mAudioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							final CacheItem.CacheState state = entry.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.mAudioCacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!trackIsActive || !isCurrent)) {
								owner.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The active current track gets STREAMING or PLAYING while playing, and
						// PAUSED when paused.
						if (trackIsActive && isCurrent) {
							if (owner.mAudioService.isPlaying()) {
								if (owner.mAudioService.isStreaming())
									owner.mAudioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								else
									owner.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (owner.mAudioService.isPaused()) {
								owner.mAudioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					final int count = owner.mPlaylist.size();
					for (int j = 0; j < count && !isCancelled(); j++) {
						final AudioItem item = owner.mPlaylist.getItem(j);
						if (item == null)
							continue;

						final String uri = item.uri;
						if (owner.mAudioCacheService.hasCacheEntry(uri)) {
							final CacheItem entry = owner.mAudioCacheService.getItem(uri);
							if (entry.downloaded) {
								// A downloaded entry with its file present needs no change and
								// skips the changed flag.
								if (cacheEnabled && owner.isCachedFileAvailable(entry.fileName)) {
									continue;
								}
								owner.mAudioCacheService.setDownloaded(uri, false);
							} else {
								if (entry.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && owner.isCachedFileAvailable(entry.fileName)) {
									owner.mAudioCacheService.setDownloaded(uri, true);
								} else {
									owner.mAudioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// The Boolean is unboxed in onPostExecute to decide whether the list must be redrawn.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			// The list is redrawn only for an uncancelled pass that changed at least one entry.
			if (!isCancelled() && changed && owner.mRecyclerView != null) {
				final RecyclerView.Adapter adapter = owner.mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
