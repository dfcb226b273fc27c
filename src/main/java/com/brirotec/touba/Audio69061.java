/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through the bound AudioService and downloads through the
 * bound AudioCacheService. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Audio69061_PlaylistManager service, whose broadcasts PlaylistManagerReceiver
 * turns into a new adapter playlist that is merged with the player's state and handed back to the
 * player. onStart binds both services and registers three local receivers, and onStop undoes all
 * of it, so every service and receiver access checks for null first. A long press on a track opens
 * a context menu for track info, cache actions, sharing and setting the file as a ringtone,
 * notification or alarm sound after the write-settings and storage permissions are obtained.
 * Shuffle and repeat modes are stored in shared preferences and read from there before the
 * playlist's or the player's own modes.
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
import android.text.format.DateUtils;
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

public class Audio69061 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * List of tracks; its adapter is created or given a new playlist in setupRecyclerAdapter, and
	 * many paths call notifyDataSetChanged on it so rows redraw their cache and play state.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only when onCreateOptionsMenu keeps the refresh entry; null otherwise, so the spinner
	 * methods fall back to startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that stopRefreshSpinner ran before the options menu existed; onCreateOptionsMenu
	 * replays it once the refresh item is found. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists; decides whether the refresh entry stays in the options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * True while track info dialog 2 is on screen; its OK and cancel handlers clear it, and it is
	 * saved so the dialog content can be restored.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	/**
	 * Set from Playlist.isExpandable on the resource arrays; expandable playlists go through the
	 * playlist manager service and are saved on onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, a newly connected player or newly set adapter plays track 0, unless a specific
	 * autoPlayTrack is waiting.
	 */
	private boolean autoPlayPending;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private PlaybackTimer trackInfoLoader;

	/**
	 * Player reference taken from the binder; cleared only in onDestroy, so it may outlive the
	 * binding after onStop.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set before bindService so a second onStart before the connection callback does not bind
	 * twice; onStop clears it with serviceBound.
	 */
	private boolean bindRequested;

	/**
	 * Cache service reference; the context menu, cache sync task and download actions fall back to
	 * startService intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private boolean cacheBound;

	/**
	 * One Toast reused by showToast so a new message replaces the text of the one already showing.
	 */
	private Toast toast = null;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to StationNames.getName for the fallback share text when no track text is available.
	 */
	int currentSelection = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; saved under
	 * StatusText and compared with the no_track string by the receivers.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Address of the last live stream whose metadata fetch reported error -3 or -1; isNewErrorHtml
	 * makes a later request for that address show empty info at once instead of fetching again.
	 */
	volatile String lastErrorHtml;

	/**
	 * Sound request (1 ringtone, 2 notification, 3 alarm) remembered across the write-settings
	 * screen and the storage permission prompt; -1 when none is pending.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Row position that goes with pendingPermissionType; both are reset to -1 when the request
	 * finishes, is declined or is cancelled.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private int controlsBackgroundColor;
	/**
	 * Tint of the main controls; applyColorTheme replaces it with the toolbar theme's text colour
	 * or with the colour passed in.
	 */
	private int primaryColor = 0xDfffffff;
	/**
	 * Tint of the shuffle and repeat indicators when inactive; derived from primaryColor in
	 * applyColorTheme.
	 */
	private int secondaryColor = 0xDfffffff;

	/**
	 * The running cache sync pass; syncCache cancels the previous one before starting another, and
	 * onStop cancels it.
	 */
	private PlaylistCacheTask playlistCacheTask;

	private boolean retainingInstance;
	private static boolean firstLaunch = true;

	// Track info dialog ------------------------------------------------------

	private View trackInfoView;

	/**
	 * Vertical scroll of the track info dialog, saved while it shows and re-applied after its
	 * contents are set.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings fill dialog 2 in onPrepareDialog; a null or empty value hides that
	 * section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The running info fetch, which is a MetadataFetchTask for live streams, an AssetInfoTask for
	 * assets or a StreamInfoTask otherwise; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info the progress dialog 3 is fetching; onPrepareDialog(3) reads it, and it is
	 * saved as a parcelable so a recreated activity treats the dialog as being restored.
	 */
	AudioItem pendingTrackInfoItem;

	// ---

	private boolean ringtoneMenuEnabled = true;
	/**
	 * The menu flags gate both the context menu entries and their handling in
	 * onContextItemSelected.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Static, so all instances of this activity share one ad gate.
	 */
	private static AdGate adManager = new AdGate();

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Runs on each BlinkTimer tick while playback is paused, alternating the current-time view
	 * between visible and invisible; blinkVisible flips after every run.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, read only on a fresh start; played once the
	 * player is connected or the adapter is set, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected final boolean shouldShowAds() {
		// The "none" key is passed to the shared AdGate to decide whether ads show here.
		return adManager.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio69061_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private static String getAnalyticsEventName() {
		// Lower-cases "Audio" and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// --------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio69061_activity_title);

		// Inflates the music_controls layout into the stub; -1 is View.NO_ID, so the inflated root
		// keeps the id from its own layout rather than taking a new one.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Simple playback controls -----------------------

		if (playButton == null) {
			// Buttons already looked up are reused; each found control gets this activity as its
			// click listener, and onClick dispatches on the view id.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		// ------------------------------------------------

		// RecyclerView setup

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows are laid out by a vertical LinearLayoutManager, which saveListPosition and
		// restoreListPosition use for scroll offsets.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the track info dialog was showing or a fetch was in progress; a restored
		// expandable playlist is then loaded with a max age of 0 instead of one day.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			// Key must match onSaveInstanceState, which writes the same name.
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text right away so the controls do not flash the default text
			// before the player reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh start, so rotating the screen does not start the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the playlist manager is idle, decide between loading an expandable playlist and
		// building a fixed one from the resource arrays.
		if (!Audio69061_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio69061_track_types,
					R.array.Audio69061_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally one day; 0 while the track info dialog is showing or being restored.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			} else {
				// Fixed playlist: built from the files, titles, descriptions and types arrays with
				// the stored shuffle and repeat modes, and given the class name as its id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio69061/playlist_53";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio69061_track_files,
						R.array.Audio69061_track_titles,
						R.array.Audio69061_track_descriptions,
						R.array.Audio69061_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				setupRecyclerAdapter();
			}

		} else {

			// The manager is already working; on a restore the expandable flag came from the saved
			// state, so it is only computed on a fresh start. The manager's broadcast will install
			// the playlist.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio69061_track_types,
						R.array.Audio69061_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio69061_PlaylistManager.isExpanding(this)) {
				// An expansion is under way, so the refresh entry gets its progress view, or is
				// flagged to get it when the menu is built.
				stopRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = window.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means take the text colour from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected final void applyColors(int background, int foreground) {

		// A background of -1 leaves the controls strip as it is; the foreground goes to
		// applyColorTheme, where -1 also means the theme colour.
		if (background != -1) {
			controlsBackgroundColor = background;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyColorTheme(foreground);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the player with a START action and player type 0; onServiceConnected fills
		// audioService and syncs the playlist.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent play = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
			play.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
			bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start while unbound; its connection callback selects
		// the cache files and starts a sync pass.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only in-process local broadcasts reach
		// them. The null checks let onStart run again without registering twice; onStop
		// unregisters and clears each one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the player is not connected yet this shows the idle controls; onServiceConnected
		// refreshes them again.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After the activity was stopped, an expandable playlist follows the manager's saved
		// status: EXPANDED triggers a new expansion and SAVED reloads the file with a one-day max
		// age.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio69061_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Called when the user leaves the app (eg, by pressing Home)
		// but not when onPause is called due to a configuration change.
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the scroll position, playback state and current track in the activity's own
		// preferences before the activity leaves the foreground.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are handed to the manager for saving unless a save is already in
		// progress.
		if (playlistExpandable) {
			if (!Audio69061_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Clearing bindRequested lets the next onStart bind again; the audioService reference
		// itself is kept until onDestroy.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again; a null seekBar also ends the
		// progressUpdater chain.
		trackTitleView = null;
		seekBar = null;

		// startRefreshSpinner removes any progress view from the refresh entry.
		startRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// Stops a pending info fetch so its listener does not post dialog work to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the sound types passed to requestPermissions, mapping to
		// ringtone, notification and alarm; other codes go to the superclass.
		switch (requestCode) {
			case 1: {
				// The grant array can be empty when the request is interrupted, so length is
				// checked before reading the first result.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared whatever the outcome.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 comes back from the system write-settings screen opened in
			// requestWriteSettingsPermission; if writing is now allowed and a request is still
			// pending, it continues to the storage permission step, otherwise the request is
			// dropped.
			case 50: {
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1)
							&& (pendingTrackIndex != -1)) {
						int permissionType = pendingPermissionType;
						int trackIndex = pendingTrackIndex;
						requestStoragePermissionAndSet(permissionType, trackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		state.putString("LastBad7Html", lastErrorHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is only read while the dialog is visible; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Group ids encode the action and the item id carries the row position, so
		// onContextItemSelected gets the position back from getItemId. Groups: 6 info, 11 download
		// and play, 12 download, 13 cancel download, 14 play, 15 stream, 16 pause, 17 stop, 18
		// rewind, 19 delete download, 1 to 4 ringtone, notification, alarm and share.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
					// Cache entries follow the item's copy: play or delete it, cancel it while it
					// downloads, otherwise stream or download it.
					if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
						CacheItem cacheItem = audioCacheService.getItem(item.uri);
						if (cacheItem.downloaded) {
							contextMenu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
							contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
						} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
							contextMenu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_stream);
							contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
						} else {
							contextMenu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_stream);
							contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
						}
						// Pause and stop appear only for the track the player currently holds in
						// this same playlist, and pause only while it plays.
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							if (audioService.isPlaying())
								contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
							contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						}
						contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					// A null item still gets the sound and share entries under a generic header.
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled) {
					// The ringtone entry needs a phone radio; hasPhoneService reports one when no
					// TelephonyManager is available.
					if (hasPhoneService()) {
						contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
		return;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent = null;
		int itemId = menuItem.getItemId();
		// The item id is the row position set in onCreateItemContextMenu; -1 is passed to the
		// superclass.
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				// Sound groups need the write-settings permission first (API 23+), then storage;
				// each step stores the request so the permission callbacks can finish it.
				case 1: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}

				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}

				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}

				case 4: {
					if (shareMenuEnabled) {
						String text = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								text = buildNowPlayingText(item);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StationNames.getName(this, currentSelection));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				// Stores the item and shows progress dialog 3; onPrepareDialog(3) starts the
				// fetch.
				case 6: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				}

				case 11: {
					// Download the item through the cache service and play it when the download is done.
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								// The play and load PendingIntents each get a fresh IdGenerator
								// code, since the system treats PendingIntents with equal intents
								// and request codes as one.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								final String title = item.title;
								Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio69061_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
								}
								Intent loadIntent = Audio69061_PlaylistManager.createLoadIntent(this, "Audio69061_playlist.json");
								// The player receives a PendingIntent that sends the playlist
								// manager's load request for Audio69061_playlist.json.
								playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									// With the cache service bound the download is queued directly
									// with the play intent; otherwise the service is started with
									// the DOWNLOAD action and autoplay extras.
									if (audioCacheService != null) {
										audioCacheService.download(item.uri, false, true, pendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}
									getAnalyticsEventName();
									getString(R.string.Audio69061_activity_title);
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}

				// Download without playing, through the bound service or a DOWNLOAD intent with
				// AUTOPLAY false.
				case 12: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.uri);
							} else {
								intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
								intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case 13: {
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								audioCacheService.cancelDownload(item.uri);
							}
						}
					}
					break;
				}

				case 14: // play
				// Play from cache (14) and stream (15) both go through playTrack with the row
				// position.
				case 15: {
					playTrack(itemId);
					getAnalyticsEventName();
					getString(R.string.Audio69061_activity_title);
					break;
				}

				// Pause only acts when this row is the current track of the player's playlist;
				// start position and auto-play are reset first.
				case 16: { // pause
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(itemId)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
								}
							}
						}
					}
					break;
				}

				case 17: { // stop
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(itemId)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
								}
							}
						}
					}
					break;
				}

				// For the current track the player seeks to 0 and the stored progress is cleared;
				// for other tracks only the stored progress is cleared, which needs the cache
				// service. Rows then redraw.
				case 18: { // reset position
					if (audioService != null) {
						if (playlist != null) {
							boolean updatePlaylist = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(itemId), 0);
								}
								updatePlaylist = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(itemId), 0);
									updatePlaylist = true;
								}
							}
							if (updatePlaylist) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}

				// Deletes the cached copy through the bound service or a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
			// Every handled group reports the selection as consumed.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is forced into the action bar with its icon; otherwise it is removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only for expandable playlists, and a progress view requested
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				stopRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean processed = false;

		switch (item.getItemId()) {
			// Saves the scroll position, then asks the manager to expand the playlist again.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getString(R.string.Audio69061_activity_title);
				processed = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}

			// The shuffle cases leave processed false, so the item is also passed to the
			// superclass.
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			}

			// Repeat changes are ignored while there is no playlist.
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			}

			case R.id.share: {
				// Share text prefers the player's now-playing text unless it is the no_track
				// string, adding the address for remote items; otherwise the playlist's current
				// item; otherwise a station-name fallback.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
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
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildNowPlayingText always wraps its result in the listening_to string.
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, currentSelection));
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);

				processed = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			}
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu is shown.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				// Starts at OFF in case the mode matches none of the cases.
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 is created once and kept as a managed dialog; trackInfoView is kept so
			// onPrepareDialog can fill it each time it is shown.
			case 2: { // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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

			// Dialog 3 is the indeterminate progress shown while info is fetched; cancelling it
			// stops the task and removes the dialog so the next showDialog(3) builds a fresh one.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		boolean dataAvailable;

		switch (id) {

			// Each of the five sections shows its heading, divider line and text only when its
			// value is non-empty; the title falls back to track_has_no_title.
			case 2: {
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					dataAvailable = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
					if (dataAvailable) {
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
					} else {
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					dataAvailable = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
					if (dataAvailable) {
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
					} else {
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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					dataAvailable = (trackInfoYear != null) && (trackInfoYear.length() > 0);
					if (dataAvailable) {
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
					} else {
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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					dataAvailable = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
					if (dataAvailable) {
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
					} else {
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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					dataAvailable = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
					if (dataAvailable) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new text has been laid
							// out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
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
				}
				break;
			}

			// Runs on every showDialog(3) and starts the fetch for pendingTrackInfoItem; with no
			// item the dialog is closed with a toast.
			case 3: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams get server metadata unless this address last failed, in which
					// case empty info is shown at once.
					if (item.type.isLiveStream()) { // live stream
						if (isNewErrorHtml(item.uri)) {
							pendingTrackInfoItem = item;
							trackInfoTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
								@Override
								public void onShoutcastInfo(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int errorCode) {
									// Only error codes -3 and -1 keep the address. Other codes are ignored.
									if (errorCode == -3 || errorCode == -1) {
										// Kept so isNewErrorHtml skips this address next time.
										lastErrorHtml = url;
									}
								}
							});
							trackInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						// Results are posted through handler so the dialog work runs on the thread
						// that created the activity.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final String title, final String album, final String artist, final String year) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// The title is the item's; missing tags hide their
											// sections.
											removeDialog(3);
											// The info dialog has no server block for these
											// tracks, so its text is set to empty.
											trackInfoTitle = item.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// Asset paths are prefixed with the playlist's folder when one is set; a
						// failed openFd closes the progress dialog with a toast.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String assetPath = item.uri;
								String folderName = playlist != null ? playlist.folder : null;
								if ((folderName != null) && !"".equals(folderName)) {
									assetPath = folderName + "/" + assetPath;
								}
								assetInfoTask.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Audio69061.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						} else {
							// Any other track is read by StreamInfoTask from its address.
							trackInfoTask = new StreamInfoTask(listener);
							trackInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio69061.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getString(R.string.Audio69061_activity_title);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;

			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the player and starts its current index, or
					// index 0 without a playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
					intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getString(R.string.Audio69061_activity_title);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the player holds this playlist the command goes to it; otherwise only the
				// local current index moves and rows redraw.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
				}
			}
		}
	}

	// Service Connections ----------------------------------------------------

	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder; serviceRef.get() can return null, which the null
			// checks below cover.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// If the service is paused, start the progress view blinker.
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			}

			// A player with no or empty playlist gets this one without auto-play; a player already
			// on the same playlist keeps its own instance, which the activity and adapter adopt so
			// its current index and state show.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending autoPlayTrack takes precedence over autoPlayPending; both are cleared
				// once used.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService still points at the old instance.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Set the file names used by the cache service.
			audioCacheService.selectFile("audio_cache.dat");
			// Once the cache files are set, a sync pass checks the playlist's entries against the
			// files and the player.
			audioCacheService.prefetch("Audio69061_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Clears the loader reference along with the binding flag.
			trackInfoLoader = null;
		}
	};

	// Receivers --------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the connected player holds this activity's
			// playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
				intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState constant name; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title, the pause button and a zeroed progress bar.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeAndStopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showCurrentTimeAndStopBlink();
						break;
					}

					// Paused makes the current-time view blink until another state stops it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					}

					// Stopped zeroes the progress and clears the title unless it already shows the
					// no_track string.
					case Stopped: {
						resetProgressViews();
						updatePlayPauseButtons(false);
						showCurrentTimeAndStopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}

				// Rows redraw after every state change so the current track's marker follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied to the bar and formatted as the current time.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentTime);
				}
			} else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while the player is stopped, text that
				// is not already no_track is blanked, so "Song A" when stopped shows "".
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
				// Player errors replace the title text.
				String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs on a worker thread and reads the owner's fields directly, so owner must be set before
	 * execute, as syncCache does. The loop checks isCancelled for each item, so cancel(true) ends
	 * it early. The result is true when any cache entry changed, and onPostExecute then redraws
	 * the rows.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void,Void,Boolean> {
		Audio69061 owner;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean updated = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the player holds another playlist, its current item is not used and
					// AudioItem.empty() is compared instead.
					AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean isCurrentUrl = item.isSameAs(currentItem);

							// Verify that all the items flagged as downloaded are really downloaded.

							if (owner.audioCacheService.hasCacheEntry(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);

								if (cacheItem.downloaded) {
									boolean isCached = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
									if (!isCached) {
										owner.audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
									if (isCached) {
										owner.audioCacheService.setDownloaded(url, true);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// Initiate pending downloads.

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only while auto-download is
								// enabled.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											owner.audioCacheService.downloadFile(item.uri);
										}
									}
								}

								// Verify that items flagged as playing or streaming are really playing.

								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on anything but the player's
									// current track of this playlist is reset to STOPPED.
									if (!isSamePlaylist || !isCurrentUrl) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The current track's entry then takes its state from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (isSamePlaylist) {
								if (isCurrentUrl) {
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming()) {
											owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										} else {
											owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										}
										updated = true;
									} else if (owner.audioService.isPaused()) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				} else {
					// cache service only:

					int size = owner.playlist.size();
					// Without the player only the downloaded checks run; continue skips setting
					// updated for entries that need no change.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;

							if (owner.audioCacheService.hasCacheEntry(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);

								if (cacheItem.downloaded) {
									boolean isCached = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
									if (!isCached) {
										owner.audioCacheService.setDownloaded(url, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isCached = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
									if (isCached) {
										owner.audioCacheService.setDownloaded(url, true);
									} else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}

								updated = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Rows redraw only when the pass finished and changed something.
			if (!isCancelled()) {
				if (result && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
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

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded: the player counts as on the old playlist if it has none or the same one;
			// that is decided before the playlist field is replaced.
			if ("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean isOldPlaylist = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					isOldPlaylist = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
				}

				// Modes are read before the swap so the new playlist takes them over.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio69061_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merging copies the player's current track and state into the new playlist
					// and hands it to the player.
					mergePlaylist(playlist);

					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back through the manager.
					savePlaylist();

					if (isOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					// If the service is paused, start the progress view blinker.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (progressBlinker != null) {
									progressBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved to load, so the playlist is expanded from the resource arrays.
				expandPlaylist();
			} else if ("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Expanded follows the loaded path but does not call savePlaylist;
				// expandPlaylist's request carries SAVE_AFTER_EXPANDING.
				boolean isOldPlaylist = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					isOldPlaylist = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio69061_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Removes the progress view from the refresh entry.
				startRefreshSpinner();
			} else if ("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brirotec.touba.Audio69061.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is handled, by removing the progress view; the status name
				// must be a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							startRefreshSpinner();
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The type defaults to ringtone; soundTypeName throws for any type outside the three
			// sound types.
			int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set, soundTypeName(type)));
			} else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
				showToast(getString(R.string.unable_to_set_sound, soundTypeName(type)));
			}
		}
	}

	private void requestWriteSettingsPermission(final int type, final int position) {
		// Store current context in case user accepts to enable the preference.
		pendingPermissionType = type;
		// Stored so onActivityResult can finish the request after the system screen returns.
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the write-settings screen for this package with request
								// code 50, which onActivityResult handles.
								intent.setData(Uri.parse("package:com.brirotec.touba"));
								Audio69061.this.startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining drops the pending request.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void requestStoragePermissionAndSet(final int type, final int position) {
		// Store current context in case user accepts to enable the preference.
		pendingPermissionType = type;
		// Stored so onRequestPermissionsResult can finish the request after the prompt.
		pendingTrackIndex = position;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, a confirm dialog comes first; otherwise the prompt
			// opens at once. The request code is the sound type, 1 to 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio69061.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio69061.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission already held: the sound is set at once, for example type 2 calls
			// setAsSound with TYPE_NOTIFICATION, and the pending request is cleared.
			switch (type) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.brirotec.touba.Audio69061.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio69061_PlaylistManager.class);

		// The manager's current playlist is seeded with a builder carrying the key, modes and
		// class-name id before the expand request, which sends the resource array ids and the file
		// to save to.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio69061/playlist_53";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Audio69061_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio69061_track_files);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio69061_track_titles);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio69061_track_descriptions);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio69061_track_types);

		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio69061_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// stopRefreshSpinner puts the progress view on the refresh entry while the manager works.
		stopRefreshSpinner();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.brirotec.touba.Audio69061.PlaylistManager.action.LOAD", null, this, Audio69061_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio69061_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.brirotec.touba.Audio69061.PlaylistManager.action.SAVE", null, this, Audio69061_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio69061_playlist.json");
		// The manager saves its static current playlist, so it must be set before the service is
		// started.
		Audio69061_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Carries the service's current track and playback state over to the given playlist
	// and hands the playlist to the service.
	private void mergePlaylist(Playlist source) {
		// Needs both the player and a playlist; a player without a playlist simply receives the
		// new one.
		if (audioService != null && source != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the player's playlist differs from the activity's but is the same playlist,
				// its current track is located in source: the player's index if its item matches
				// the playing item, else the playing item searched by identity, then by address.
				// For example, a playing item at address X found at position 4 makes 4 the current
				// index.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(source)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = source.indexOf(item);
							if (index == -1) {
								index = source.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// Positions not found leave source's current index as it was.
					if (source.isValidIndex(index)) {
						source.setCurrentIndex(index);
					}
				}
				// The playback state is copied unless the player holds an unrelated playlist,
				// which returns above.
				source.playbackState = audioService.getState();
			}
			audioService.setPlaylist(source);
			audioService.startPosition = 0;
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// False when the cache service is gone or the name is null or empty; otherwise checks that
		// the cache file exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setAsSound(int index, int type) {
		// Requires mounted external storage, a playlist, a valid index and a track that is not a
		// live stream; a ringtone also requires a phone radio. SetRingtoneService reports back
		// through SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
		return;
	}

	private String soundTypeName(int type) {
		// Maps the three RingtoneManager types to display names and throws
		// IllegalArgumentException for anything else.
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void applyColorTheme(int color) {
		// With -1 the toolbar theme's text colour is used when that theme exists; otherwise
		// primaryColor stays as it was.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		// The secondary colour equals the primary one unless the toolbar theme supplies a
		// secondary text colour derived from it.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		// Play, pause, previous, next, title and times use the primary colour; shuffle and repeat
		// use the secondary one until their indicators update.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int repeatColor;
			// OFF shows the plain icon in the secondary colour; ONE_TRACK shows the repeat-one
			// icon in the primary colour.
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = secondaryColor;
					break;
				}

				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = primaryColor;
					break;
				}

				// ALL_TRACKS first sets a colorPrimary filter, then the filter applied after the
				// switch tints it with primaryColor.
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					repeatColor = primaryColor;
					break;
				}

				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int shuffleColor;
			// SEQUENTIAL shows the shuffle icon in the secondary colour; SHUFFLE keeps the current
			// icon and tints it primary.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = secondaryColor;
					break;
				}

				case SHUFFLE: {
					shuffleColor = primaryColor;
					break;
				}

				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playback runs and the player holds this playlist.
		boolean showPause = playing && isPlayingThisPlaylist();

		// The play button is shown unless this playlist is playing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		// The pause button is shown while this playlist is playing.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no title view exists, so saved state and later
		// comparisons still see it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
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

	private boolean isNewErrorHtml(String url) {
		// False for null or for the address that last failed with error -3 or -1.
		return (url != null) && !url.equals(lastErrorHtml);
	}

	private void showCurrentTimeAndStopBlink() {
		// Does nothing until the current-time view has been looked up.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void playTrack(int position) {
		// Sets the local current index, then looks up the row's item through the adapter; without
		// an item or a player nothing more happens.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				// The player gets this playlist and a PLAY intent for the position; binding is
				// requested again if the connection was lost, otherwise the controls refresh at
				// once.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
				startService(play);
				// The title view is dropped so the next update looks it up again.
				trackTitleView = null;
				if (!serviceBound) {
					int flags = Context.BIND_AUTO_CREATE;
					bindRequested = true;
					bindService(play, playbackConnection, flags);
				} else {
					updatePlaybackUi();
				}
			}
			return;
		}
	}

	// --------------------------------------------------------------------------

	private void updatePlaybackUi() {

		// The seek bar is looked up on each call; without it nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Active state: the bar's maximum is the track duration, and a position or duration of -1
		// shows 0:00.
		if ((audioService != null) && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				int duration = audioService.getDuration();
				String timeText;

				seekBar.setMax(duration);

				// The title is refreshed only when missing or showing the no_track string, so
				// error or status text is not overwritten.
				if ((trackTitleView == null)
						|| (statusText == null)
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					timeText = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				duration = audioService.getDuration();
				if (duration != -1) {
					timeText = TimeFormatter.format(duration);
				} else {
					timeText = "0:00";
				}
				setTotalTimeText(timeText);

				if (audioService.isPlaying()) {
					// While playing, progressUpdater refreshes the bar every 1000 ms.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek the player, and only on this playlist; the time text
					// follows the drag.
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());

		} else {
			// Idle state: bar disabled and zeroed, both times 0:00, no_track title, blinking
			// stopped and rows redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			showCurrentTimeAndStopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms while the player plays; the chain ends when playback
			// stops, the player is gone or seekBar has been cleared.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					String currentTime = TimeFormatter.format(currentPosition);
					setCurrentTimeText(currentTime);
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the fetch state, then closes the progress dialog and fills dialog 2 on the
        // handler's thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String lineBreak = System.getProperty("line.separator");

                        // With a song title the dialog title is the track title, two line breaks,
                        // then the song, so "Radio" and "Tune" give "Radio", a blank line and
                        // "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                (item.title + lineBreak + lineBreak + info.getSongTitle()) : item.title;

                        // Server block: online when status is non-zero, then current and unique
                        // listeners, peak, max and bitrate, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year sections stay hidden for live streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }


	// ----------------------------------------------------------------------

	// Shuffle and repeat ---------------------------------------------------

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local playlist is reshuffled when SHUFFLE is chosen.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The player's playlist is reshuffled only when its order differs from the local
				// one, so when both are the same object it is not shuffled twice.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				// The mode is stored under PLAYLIST_MODE with a synchronous commit, and
				// getShuffleMode reads it back first.
				prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEdit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// Sets the mode on the player and on the local playlist, updates the icon and stores
			// it under REPEAT_MODE.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				prefsEdit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored mode defaults to OFF when none is saved, so the playlist and player fallbacks
		// apply only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored mode defaults to SEQUENTIAL when none is saved, so the fallbacks apply only
		// without preferences.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// --------------------------------------------------------------------------

	private void setupRecyclerAdapter() {
		// Creates the adapter on first use and otherwise hands it the new playlist; then restores
		// the scroll and starts a cache sync pass.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio69061));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		syncCache();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or is paused on another
				// playlist; otherwise the request is dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					// For example, autoPlayTrack 3 plays while the player is paused on another
					// playlist but is dropped when it is paused on this one.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing to start when no auto-play is pending.
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void resetProgressViews() {
		// Zeroes the bar and the current time.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// -------------------------------------------------------------------------

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and reused.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The same listener serves OK and Cancel; callers switch on the button value.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void stopRefreshSpinner() {
		// Puts the refresh_progress layout on the refresh entry; without the entry,
		// startProgressWhenReady lets onCreateOptionsMenu apply it later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void startRefreshSpinner() {
		// Removes the progress view and clears the deferred flag.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	// ------------------------------------------------------------------------

	private SharedPreferences getAudioPreferences() {
		// A named preferences file holds the modes, unlike getPreferences, which is per activity
		// and holds the list position.
		return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int index = 0;
			// Saves the first fully visible row, or 0 when none is fully visible.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem != RecyclerView.NO_POSITION) {
				index = firstVisibleItem;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", index);
					if (playlist != null) {
						// With a playlist, its playback state name and current index are saved
						// too.
						prefsEdit.putString("playerState", playlist.playbackState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache() {
		// The previous pass is cancelled; its loop stops at the next isCancelled check.
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
		}
		playlistCacheTask = new PlaylistCacheTask();
		playlistCacheTask.owner = this;
		playlistCacheTask.execute();
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the saved row, 0 by default.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws if the stored name is not a RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws if the stored name is not a ShuffleMode constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// No TelephonyManager counts as having a phone; otherwise any phone type but
		// PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a connected player whose playlist is the same playlist as this one.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		// With a title, album, artist and year are appended in brackets, for example "Song", album
		// "A" and year "1999" give "Song (A, 1999)"; remote items add a space and their address.
		// Without a title the address is used alone.
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				final boolean hasAlbum = (album != null) && album.length() > 0;
				String artist = item.artist;
				final boolean hasArtist = (artist != null) && artist.length() > 0;
				String year = item.year;
				final boolean hasYear = (year != null) && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				nowPlaying = title;
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to string, even when nowPlaying is empty.
		return getString(R.string.listening_to, nowPlaying);
	}

}
