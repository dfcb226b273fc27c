/*
 * Shows a list of audio tracks with playback controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. The
 * playlist is built straight from resource arrays or, when it is expandable, loaded or expanded by
 * the Audio67538_PlaylistManager service, which hands the result back through a static field plus
 * a local broadcast handled by PlaylistManagerReceiver. Playback changes come back as local
 * broadcasts to AudioServiceReceiver, and CacheSyncTask reconciles each row's cache state with
 * files on disk and with the player. Service bindings and receivers are set up in onStart and
 * released in onStop. Setting a track as ringtone, notification or alarm sound passes through a
 * write-settings step and a storage-permission step, with pendingType and pendingItemId carrying
 * the request across the callbacks.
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
 * Row taps arrive in onItemClick, row long presses build the menu in onCreateItemContextMenu, and
 * the control buttons all route through onClick.
 */
public class Audio67538
extends AndromoActivity
implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	// -----------------------------------------------------------------------------------------------------------------
	// Local constants.
	private static final int REQUEST_STORAGE_PERMISSION_RINGTONE     = 1;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the pendingType values;
	 * requestStoragePermission and onRequestPermissionsResult each map them back to the matching
	 * RingtoneManager type.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_PERMISSION_ALARM        = 3;

	/**
	 * Passed to startActivityForResult for the system write-settings screen; onActivityResult only
	 * acts on this value, which is distinct from the permission codes above.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION       = 50;

	// -----------------------------------------------------------------------------------------------------------------
	// Members.
	// -----------------------------------------------------------------------------------------------------------------
	// Layout

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Only set while the options menu keeps its refresh item; null means a progress request has to
	 * wait for onCreateOptionsMenu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu
	 * reads it to show the progress view, and it is kept across recreation through instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists, and
	 * restored from instance state after recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Starts at -1 and is passed to StationNames.getName to build the fallback share text when no
	 * track text is available.
	 */
	int selectedIndex = -1;

	/**
	 * Request code and row position of a pending sound request, held between the confirmation
	 * dialogs and the result callbacks, which receive no extras; -1 in either means nothing is
	 * pending, and each outcome resets both.
	 */
	private int pendingType = -1;
	private int pendingItemId = -1;

	private View trackInfoView;

	private int accentColor = -536870913;
	private int controlsBackground;
	private int inactiveColor = -536870913;

	/**
	 * The list this screen shows; it can be replaced by the manager's loaded copy or by the
	 * service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create; -1
	 * means none, and whichever of onServiceConnected or refreshList uses it first resets it to -1
	 * so the track starts once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True when the track arrays have to be expanded by the playlist manager; it decides whether
	 * the list is loaded asynchronously on create and restart, and whether it is saved on stop.
	 */
	private boolean playlistExpandable;

	/**
	 * Set when bindService is called and cleared only in onStop, so a second onStart before the
	 * connection arrives does not bind again.
	 */
	private boolean bindPending = false;

	private int displayRotation = -1;
	/**
	 * Set true when the activity hands out a non-configuration instance and reset to false in each
	 * onPause.
	 */
	private boolean retainingInstance;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Gates for the context menu entries; the same flags are checked again in
	 * onContextItemSelected before an action runs. All start as true.
	 */
	private boolean showRingtoneMenu     = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu        = true;
	private boolean showShareMenu        = true;
	/**
	 * When true the share item is pinned to the action bar with its icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction      = true;

	// -----------------------------------------------------------------------------------------------------------------
	// Audio
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * On connect, takes the service out of the binder's reference, redraws the controls, restarts
	 * the paused-time blink, reconciles this screen's playlist with the one the service holds, and
	 * then starts any pending auto-play track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateControls();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			// Restore the state of the playlist that's currently playing in the service, if any.

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this screen's playlist, with start position 0 and
				// auto-play off, so the controls have something to act on.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When both describe the same playlist, this screen adopts the service's
					// instance so the shown current index and playback state match the player; a
					// different playlist in the service is left alone.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Launch the autoPlayTrack, if set.

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshOnLoad = false;
				}
				else if (refreshOnLoad)
				{
					playTrack(0);
					refreshOnLoad = false;
				}
			}

			// getShuffleMode and getRepeatMode prefer the saved preferences, so the indicators
			// show the stored modes rather than whatever the service had.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference, so the null checks
			// elsewhere still see the last service.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * On connect, points the cache service at its data file, prefetches this screen's cache file
	 * and then starts a cache sync pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.prefetch("Audio67538_cache.dat");
			// The sync pass does nothing without cacheService, so it has to start only after the
			// field is set above.
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * At most one sync pass is kept; syncCache cancels the previous one and onStop cancels and
	 * drops it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache()
	{
		// A cancelled pass stops at its next per-row isCancelled check, and its onPostExecute
		// skips the list redraw.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		// The task reads everything through this field, so it has to be set before execute.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// UI

	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; saved in instance
	 * state and compared with the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time text between visible and invisible; it is started when
	 * playback is paused, and startTitleBlink stops it and leaves the text visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * One Toast instance is reused: showToast changes its text and shows it again.
	 */
	private Toast toast = null;

	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private PlaybackTimer pendingTask;

	/**
	 * With the refresh item present, its action view is swapped for a progress layout; otherwise
	 * the request is remembered so onCreateOptionsMenu can show it once the item exists.
	 */
	private void showRefreshProgress()
	{
		boolean deferProgress = true;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			deferProgress = false;
		}
		startProgressWhenReady = deferProgress;
	}

	/**
	 * Clears the deferred request as well, so a later menu rebuild does not bring the progress
	 * view back.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * A background of -1 leaves the controls bar as it was; the accent value goes on to
	 * applyThemeColors, where -1 means the toolbar theme decides.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int accentColor)
	{
		if (backgroundColor != -1)
		{
			controlsBackground = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsBackground);
		}

		applyThemeColors(accentColor);
	}

	/**
	 * Works out the accent and inactive colors and tints each control with them: accent for play,
	 * pause, previous, next, title and times, inactive for the shuffle and repeat indicators. When
	 * the accent is -1 and the toolbar theme attribute resolves to 0, the accent field keeps its
	 * previous value.
	 */
	private void applyThemeColors(final int accentColor)
	{
		// An accent color of -1 takes the color from the toolbar theme, if there is one.

		if (accentColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		// Without a toolbar theme the inactive color equals the accent, so the shuffle and repeat
		// indicators look the same whether on or off.
		this.inactiveColor = this.accentColor; // if no theme ID, use accent color

		// The theme is looked up again here so the inactive color is derived from the theme even
		// when an explicit accent was passed in.
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.accentColor);

		TextView timeViewCurrent = (TextView)findViewById(R.id.time_current);
		if (timeViewCurrent != null)
			timeViewCurrent.setTextColor(this.accentColor);

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator later recolor them per mode.
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView timeViewTotal = (TextView)findViewById(R.id.time_total);
		if (timeViewTotal != null)
			timeViewTotal.setTextColor(this.accentColor);
	}

	/**
	 * Null or empty text is ignored, so callers can pass optional messages straight through.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Lowercases the activity type string and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isAllowed(this, "none");
	}

	/**
	 * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
	 * value "none".
	 */
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
	private static boolean sEnabled = true;

	@Override
	protected final String getActivityTitle() { return getString(R.string.Audio67538_activity_title); }

	@Override
	protected final String getActivityType() { return "Audio"; }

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
	 * The class names come from a string array resource.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Maps the request code back to a sound type and applies it to the row stored in
	 * pendingItemId; an empty or denied result does nothing further, unknown codes go to the base
	 * activity, and the pending request is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case REQUEST_STORAGE_PERMISSION_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			case REQUEST_STORAGE_PERMISSION_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		pendingType = -1;
		pendingItemId = -1;
	}

	/**
	 * After the user returns from the write-settings screen, a granted permission continues the
	 * stored request with the storage-permission step; otherwise the request is dropped. Every
	 * result is still passed to the base activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingItemId != -1)
						requestStoragePermission(pendingType, pendingItemId);
				}
				else
				{
					pendingType = -1;
					pendingItemId = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no permission is needed to write settings.

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Sets up the screen in this order: controls bar, button listeners, list and layout manager,
	 * restored instance state, the intent's auto-play row, then the playlist source, volume
	 * stream, content ad, display rotation and theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio67538_activity_title);

		// The controls bar starts as a ViewStub with this id; an inflated id of -1 (View.NO_ID)
		// stops the stub from overwriting the id of the inflated root, so the root keeps the id
		// from its own layout.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);

			View inflated = controlsStub.inflate();

			// If inflate() returns null, hide the stub so no empty space shows up at the bottom.

			if (inflated == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Buttons are looked up only when still null, and each null check lets a layout leave a
		// control out.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain this list, since setHasFixedSize is called without a null check.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		boolean trackInfoPending;

		// trackInfoPending becomes true if track info was showing or being fetched. That makes the
		// first playlist load below use a max age of 0.
		if (savedInstanceState != null)
		{
			// Each key read here matches one written in onSaveInstanceState; a mismatch would
			// silently fall back to false, null or 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is put back at once so it survives a rotation before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh create, so after a rotation autoPlayTrack stays -1 and
		// the track does not start again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// When true, refreshList and the service connection start row 0 after a load; here it
		// starts cleared.
		refreshOnLoad = false;

		// While the manager is still busy with a load, no second load is started; the result
		// arrives later through PlaylistManagerReceiver. On a fresh create the expandable flags
		// are computed here, and after recreation they come from saved state.
		if (Audio67538_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio67538_track_types, R.array.Audio67538_track_files);

			// The progress view is only shown when the running job is an expansion, which ends
			// with PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
			if (Audio67538_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio67538_track_types, R.array.Audio67538_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Accept a cached playlist up to a day old unless track info is being shown or fetched.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the files, titles,
				// descriptions and types arrays, using the same key and playlistId that
				// expandPlaylist sets, and the list is filled at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio67538/playlist_15";
				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio67538_track_files, R.array.Audio67538_track_titles, R.array.Audio67538_track_descriptions, R.array.Audio67538_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.playlistId = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Keep track of the current rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyThemeColors(-1); // use theme colors
	}

	/**
	 * Refreshes the player type, binds the audio service with its START action and player type 0,
	 * binds the cache service, and registers the three local receivers; each step is guarded so a
	 * repeated onStart adds nothing, and onStop undoes all of them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBound becomes true only in onServiceConnected, so bindPending is what stops a
		// second bind while the first is still outstanding.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;

			Intent serviceIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null)
		{
			// The actions listed here are exactly the ones AudioServiceReceiver checks for.
			IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
			filter.addAction("com.brirotec.touba.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// These actions match the branches in PlaylistManagerReceiver; PLAYLIST_SAVED is
			// registered but its branch does nothing.
			IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Update everything in case app resumes from background.
		updateControls();
	}

	/**
	 * Only expandable playlists are reloaded: a manager status of EXPANDED runs a fresh expansion
	 * and stops there, and SAVED loads the stored copy if it is at most 86400000 ms old, which is
	 * 24 × 60 × 60 × 1000, one day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio67538_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds both services, unregisters the receivers and drops cached views so the next start
	 * looks them up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio67538_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			// Cleared together with serviceBound so the next onStart binds again.
			bindPending = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Clearing trackTitleView makes the next updateControls take the title from the service
		// again, because it tests for a null title view.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A running track-info fetch is cancelled before the activity goes away, and the item it was
	 * fetching is forgotten.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores the scroll position, playback state and current index in this activity's preferences
	 * before it may be killed.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys must match those read back in onCreate; the track-info scroll offset is captured only
	 * while the dialog is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the menu from audio_list_options_menu, pins or removes share, keeps refresh only when
	 * needRefreshAction is set and applies any deferred progress view before the base activity
	 * adds its items.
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

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the radio entry matching the current modes: any shuffle mode other than SEQUENTIAL
	 * checks "on", and repeat falls back to the "off" entry for modes other than ONE_TRACK and
	 * ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int radioButtonId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem radioButton = shuffleMenu.findItem(radioButtonId);
				if (radioButton != null)
					radioButton.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int radioButtonId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					radioButtonId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					radioButtonId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem radioButton = repeatMenu.findItem(radioButtonId);
				if (radioButton != null)
					radioButton.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that set eatEvent are consumed here; the shuffle items leave it false, so their result
	 * comes from the base activity, and the repeat items are consumed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eatEvent = false;

		switch (item.getItemId())
		{
		case R.id.refresh:
		{
			// The scroll position is saved before the expansion replaces the list, so refreshList
			// can scroll back to it.
			saveListPosition();

			expandPlaylist();
			eatEvent = true;

			getEventName();
			getString(R.string.Audio67538_activity_title);
		}
		break;

		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		eatEvent = true;
		break;

		case R.id.share:
		{
			// The share text prefers the service's now-playing text, skipping the no_track
			// placeholder, with the URI of a remote current item appended; for example text "Song
			// A" with a remote item at URI U gives the listening_to text for "Song A", then a
			// space, then U.
			String shareMessage = "";

			if (audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					shareMessage = getString(R.string.listening_to, nowPlaying);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (shareMessage.length() > 0)
						shareMessage += " ";

					shareMessage += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareMessage = describeTrack(playlist.getCurrentItem());
			}

			// Still empty when neither source gave text, for example a service track whose
			// now-playing text is the placeholder and whose item is local.
			if (shareMessage.length() == 0)
				shareMessage = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(shareIntent);

			eatEvent = true;
		}
		break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				eatEvent = true;
			}
		}
		break;

		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				eatEvent = true;
			}
		}
		break;

		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				eatEvent = true;
			}
		}
		break;

		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			eatEvent = true;
		}
		break;
		}

		return eatEvent || super.onOptionsItemSelected(item);
	}

	/**
	 * Dispatches the control buttons by view id; each service action is sent as an intent to the
	 * service's own class, so it only works once audioService is set.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// The service is given this playlist before the play intent, and the index sent is
				// the playlist's current row, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
				intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio67538_activity_title);
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			// isPlayingThisPlaylist can only be true with a non-null audioService, so the
			// service's previous action is reachable here; otherwise only the local index moves
			// and the list is redrawn to move the highlight.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
			// new state.
			Playlist.ShuffleMode currentMode = getShuffleMode();

			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				currentMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(currentMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				currentMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(currentMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example
			// two presses from OFF end on ALL_TRACKS with the "repeating all songs" toast.
			switch (repeatMode)
			{
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getString(R.string.Audio67538_activity_title);
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected reads both back. Groups: 1 to 4 ringtone, notification, alarm and
	 * share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14 and 15 play,
	 * 16 pause, 17 stop, 18 rewind, 19 delete download.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				// Cache entries follow the item's copy: play or delete it, cancel it while it
				// downloads, otherwise stream or download it.
				if (cacheService != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					CacheItem cacheItem = cacheService.getItem(selectedItem.uri);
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
					// Pause and stop are offered only for the row that is the service's current
					// track in this same playlist, and pause only while it plays.
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						if (audioService.isPlaying())
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is limited to devices with a phone radio, matching the check
			// setAsSound makes again.
			if (showRingtoneMenu && isPhoneDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (showNotificationMenu)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (showAlarmMenu)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareMenu)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Stops the blinker and leaves the current-time text visible; it runs on the stopped,
	 * preparing and playing paths and when the controls show no track.
	 */
	private void startTitleBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows pause only when the service reports playing and holds this screen's playlist; for
	 * example while it plays another screen's playlist this screen still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * True when the service holds the same playlist as this screen, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without a
	 * phone radio, counts as non-phone.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of those constants.
	 */
	private String getSoundTypeName(int soundType)
	{
		int stringId = R.string.ringtone;
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(stringId);
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for a ringtone, that the device has a phone radio, then
	 * starts SetRingtoneService with the item, playlist folder and type. The outcome comes back
	 * through SetRingtoneReceiver.
	 */
	private void setAsSound(int selectedIndex, int soundType)
	{
		// The list might have changed since the context menu was created. Look up the item again using the selected index.

		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(selectedIndex))
					selectedItem = playlist.getItem(selectedIndex);

				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType); // RingtoneManager.TYPE_*
					startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when the mode is SHUFFLE, then to the
	 * service's playlist, redraws the indicator and stores the mode name under "PLAYLIST_MODE"
	 * with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled only when there is no local playlist or hasSameOrder
			// reports that it differs from the local order.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores the
	 * mode name under "REPEAT_MODE"; getSavedRepeatMode reads that name back with valueOf.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE keeps the current drawable and gets the accent tint; SEQUENTIAL resets the drawable
	 * and gets the inactive tint; any other mode gets the same look and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int colorFilter = accentColor;

			switch (shuffleMode)
			{
			case SHUFFLE:
				break;

			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = inactiveColor;
				break;

			default:
			{
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			}

			shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint and ONE_TRACK the repeat-one icon; the
	 * shared call after the switch gives ONE_TRACK and ALL_TRACKS the accent tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int colorFilter = accentColor;

			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = inactiveColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				break;

			default:
			{
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			}

			repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * When true after a load, refreshList and onServiceConnected start row 0; they clear it after
	 * use.
	 */
	private boolean refreshOnLoad;

	/**
	 * Marks the row as current, then, only when the adapter has an item there and the service is
	 * known, hands the playlist to the service with start position 0 and auto-play off and sends
	 * the play intent with that row index.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);

			startService(intent);

			// Dropping the cached title view makes updateControls take the new track's title from
			// the service.
			trackTitleView = null;

			// If the service is not bound yet it is bound with the same intent, and
			// onServiceConnected redraws the controls; otherwise they are redrawn now.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	/**
	 * Without a service on this playlist, resets the seek bar, times and title to their idle
	 * values and redraws the list; otherwise syncs the seek bar range and position, times and
	 * title with the service, schedules progress updates while playing, installs the seek listener
	 * and sets the play/pause buttons.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title comes from the service only when no title view is cached, no title
					// is known, or the placeholder is showing, so a title already set by a
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Sync progress bar and current progress.
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service has none yet, shown as 0:00 with the bar
					// at the start.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Set total time text to match the track length.
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// progressUpdater reposts itself once a second for as long as the service
					// keeps playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Ensure that the user actually changed this progress.
						if (fromUser)
						{
							if (audioService != null)
							{
								// A seek reaches the service only when it holds this playlist; the
								// time text follows the thumb either way.
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);

								setCurrentTime(TimeFormatter.format(progress));
							}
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title is still saved in instance
	 * state and compared later.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Copies the service position into the seek bar and time text, then reposts itself after 1000
	 * ms while the service plays; after a pause or stop it ends, and updateControls starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				// Update the SeekBar.
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(Audio67538.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Created on the thread that constructs the activity; showTrackInfo and the track-info
	 * listeners post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist rather than the
	 * intent, and the manager writes it to Audio67538_playlist.json.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.brirotec.touba.Audio67538.PlaylistManager.action.SAVE", null, this, Audio67538_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67538_playlist.json");
		Audio67538_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, with the list available from getCurrentPlaylist,
	 * or with PLAYLIST_NOT_LOADED, which makes the receiver start an expansion; a max age of 0 is
	 * used when track info was showing or being fetched.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		Intent intent = new Intent("com.brirotec.touba.Audio67538.PlaylistManager.action.LOAD", null, this, Audio67538_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67538_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Seeds the manager with a builder that carries the key, modes and playlistId, passes the
	 * resource ids of the four track arrays and asks for a save afterwards; the progress view
	 * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.brirotec.touba.Audio67538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio67538_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio67538/playlist_15";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio67538_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67538_track_files);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67538_track_titles);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67538_track_descriptions);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67538_track_types);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67538_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or points the existing one at the current playlist,
	 * restores the scroll position, starts a cache sync, then possibly auto-plays.
	 */
	private void refreshList()
	{
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67538));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		syncCache();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// The test groups as isStopped() || (isPaused() && !samePlaylist): for example a
				// service paused on this same playlist skips the auto-play, although autoPlayTrack
				// is still reset to -1.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!refreshOnLoad)
					return;

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			refreshOnLoad = false;
		}
	}

	// Carries the playback position of the service's playlist over to a newly loaded copy and hands it to the service.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();

				if (!servicePlaylist.matches(playlist))
				{
					// A service on some other playlist makes the method return here, so the
					// service keeps its own list and the setPlaylist below is skipped.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
						return;

					int serviceTrack = servicePlaylist.getCurrentIndex();
					if (serviceTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							serviceTrack = loadedPlaylist.indexOf(currentItem);
							if (serviceTrack == -1)
								serviceTrack = loadedPlaylist.indexOfUri(currentItem.uri);
						}
						else
							serviceTrack = -1;
					}

					if (loadedPlaylist.isValidIndex(serviceTrack))
						loadedPlaylist.setCurrentIndex(serviceTrack);
				}
				loadedPlaylist.playbackState = audioService.getState();
			}

			// This runs whenever the service exists, including when it had no playlist at all.
			// startPosition is reset together with every setPlaylist call in this class.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Private preferences holding only the "PLAYLIST_MODE" and "REPEAT_MODE" names in this class;
	 * the list position lives in the separate activity preferences.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * getSavedRepeatMode returns OFF as the default whenever preferences exist, so the playlist
	 * and service fallbacks apply only when preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode: the saved value, which defaults to SEQUENTIAL, then the
	 * playlist, then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * valueOf throws on a name that is not a RepeatMode constant; setRepeatMode stores
	 * mode.name(), which always reads back.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the row stored under "listIndex", or to row 0 when nothing was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
	 * playlist's playback state name and current index when a playlist exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Builds the "listening to" text for a track: title, the details in parentheses and, for remote tracks, the URL.
	private String describeTrack(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear)
							details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}

				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Track-info dialog state: filled before showDialog(2), read in onPrepareDialog and carried
	 * across recreation through instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Stream URL for which the metadata fetch last reported error code -3 or -1; isNewHtml then
	 * makes a request for that URL show the dialog without fetching stream details.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose track info is being fetched; onPrepareDialog reads it for the progress dialog
	 * and clears it once the result or a failure arrives.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * False for a null URL or for the URL remembered in lastBadHtml.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Clears the fetch state, then on the handler's thread closes the progress dialog, builds the
	 * title and the stream details section from the metadata, empties artist, album and year,
	 * takes the description from the item and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					String shoutcast;

					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");

						// A non-empty song title is added below the item title after a blank line;
						// otherwise the item title stands alone.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

						// A non-zero status picks the online string; each detail sits on its own
						// line using the platform line separator.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							newline +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
							newline +
							getString(R.string.metadata_peak_listeners, info.peakListeners) +
							newline +
							getString(R.string.metadata_max_listeners, info.maxListeners) +
							newline +
							getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = shoutcast;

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
	 * Dialog 2 is the track-info dialog, whose OK button and cancel both clear showingTrackInfo;
	 * dialog 3 is an indeterminate progress dialog whose cancel stops the running fetch and
	 * removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
		{
			// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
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
		}

		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2, fills each section from the track-info fields, hiding its heading, divider and
	 * text when empty; for dialog 3, starts the fetch that fits the item, or removes the progress
	 * dialog when there is no item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2:
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artist != null)
					{
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (album != null)
					{
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (year != null)
					{
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null)
					{
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the saved scroll offset is applied after the current
							// layout pass has placed the new text.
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
					if (description != null)
					{
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		break;

		case 3:
		{
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				// Live streams fetch stream metadata unless their URL is remembered as bad; other
				// items read their own tags, from the asset file for assets and from the URI
				// otherwise.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						gettingTrackInfoItem = item;

						MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
						{
							@Override
							public void onShoutcastInfo(ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int errorCode)
							{
								// Only codes -3 and -1 remember the stream; other failures are asked again.
								if (errorCode == -3 || errorCode == -1)
									lastBadHtml = url;
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year)
						{
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);

										// An empty title from the file falls back to the item's
										// own title.
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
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

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try
						{
							// Assets live under the playlist folder when one is set; for example
							// folder "music" and URI "a.mp3" open "music/a.mp3".
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								url = folder + "/" + url;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the dialog still opens, showing the
							// item's own title and description.
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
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
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
		break;
		}
	}

	/**
	 * The item id is the row position and the group picks the action; a position of -1 or an
	 * unknown group goes to the base activity, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			Intent intent = null;

			int group = item.getGroupId();
			switch (group)
			{
				case 1: // ringtone
				{
					// Each sound entry first needs the write-settings permission, which only
					// exists from API 23, and then the storage permission; the type and row are
					// stored in between.
					if (showRingtoneMenu)
					{
						if (canWriteSettings())
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
						else
							requestSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
					}
				}
				break;

				case 2: // notification
				{
					if (showNotificationMenu)
					{
						if (canWriteSettings())
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
						else
							requestSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
					}
				}
				break;

				case 3: // alarm
				{
					if (showAlarmMenu)
					{
						if (canWriteSettings())
							requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
						else
							requestSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
					}
				}
				break;

				case 4: // share
				{
					if (showShareMenu)
					{
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(position);

							if (selectedItem != null)
							{
								// Shares the same description the share action uses, with the
								// station name as fallback.
								String shareAppMessage = describeTrack(selectedItem);
								if (shareAppMessage.length() == 0)
									shareAppMessage = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareAppMessage);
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

						if (intent != null)
							startActivity(intent);
					}
				}
				break;

				case 6: // track info
				{
					// Look up the item again using the selected index.

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// The item is stored before showDialog(3) because onPrepareDialog
							// reads it to choose which fetch to start.
							gettingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
				}
				break;

				case 11: // download and play
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							// Builds a PendingIntent for the audio service's PLAY action carrying
							// the row, player type 0, playlist id, manager prefix, title and a
							// nested PendingIntent that reloads the saved playlist, to be fired
							// once the download finishes. Each PendingIntent gets its own request
							// code from IdGenerator, so it does not match an existing one with the
							// same code.
							int reqCode = IdGenerator.next();

							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;

							Intent startIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
							startIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
							startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								startIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
							startIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio67538_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
								startIntent.putExtra("com.brirotec.touba.extra.TITLE", title);

							Intent playlistLoadIntent = Audio67538_PlaylistManager.createLoadIntent(this, "Audio67538_playlist.json");
							startIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

							PendingIntent startPending = PendingIntent.getService(this, reqCode, startIntent, 0);
							if (startPending != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with auto-play set carries the same PendingIntent.
								if (cacheService != null)
								{
									cacheService.download(selectedItem.uri, false, true, startPending);
								}
								else
								{
									Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", startPending);
									startService(downloadIntent);
								}

								getEventName();
								getString(R.string.Audio67538_activity_title);
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				case 12: // download only
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(selectedItem.uri);
							}
							else
							{
								intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

				case 13: // cancel download
				{
					// Cancelling needs the bound cache service; there is no intent fallback for
					// it.
					if (playlist != null && cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;

				// Both play entries go through playTrack; nothing passed here tells them apart.
				case 14: // play/stream
				case 15:
				{
					playTrack(position);

					getEventName();
					getString(R.string.Audio67538_activity_title);
				}
				break;

				case 16: // pause current item
				{
					// Rechecked because the service may have changed track since the menu was
					// built; pause and stop act only on its current row of this same playlist.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				case 17: // stop current item
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

				case 18: // reset
				{
					// For the service's current row, seeks to 0 and clears the stored progress;
					// for any other row only the stored progress in the cache is cleared. The list
					// is redrawn so progress shown in the rows updates.
					boolean updateList = false;

					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(position), 0);
							updateList = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							updateList = true;
						}

						if (updateList)
						{
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				case 19: // delete
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							// A bound cache service deletes the file directly; otherwise a DELETE
							// intent for the URI goes to it.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(selectedItem.uri);
							}
							else
							{
								intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Uses the type itself as the permission request code so onRequestPermissionsResult can map
	 * the answer back; with the permission already granted the sound is set at once and the
	 * pending request is cleared.
	 */
	private void requestStoragePermission(int type, int itemId)
	{
		// Save these because the result callback can't carry extras.

		pendingType = type;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the stored pendingType, which holds the type saved
									// above unless another request replaced it while the dialog
									// was open.
									ActivityCompat.requestPermissions(Audio67538.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								}
								break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingType = -1;
									pendingItemId = -1;
								}
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingItemId = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			switch (type)
			{
				case REQUEST_STORAGE_PERMISSION_RINGTONE:
				{
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
				{
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case REQUEST_STORAGE_PERMISSION_ALARM:
				{
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
				}
				break;

				default:
					break;
			}

			pendingType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks for confirmation and then opens the system write-settings screen for this app's
	 * package; the answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestSettingsPermission(int type, int itemId)
	{
		// Save these because the result callback can't carry extras.

		pendingType = type;
		pendingItemId = itemId;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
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
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						}
						break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingType = -1;
							pendingItemId = -1;
						}
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingItemId = -1;
				}
			}
		);
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument;
	 * cancelling the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Inner classes

	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio67538 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			Playlist currentList = activity.playlist;
			boolean changed = false;

			if (currentList != null && activity.cacheService != null)
			{
				// Both settings are read once per pass, so a change mid-pass takes effect on the
				// next sync.
				boolean keepCache = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// Get current track, if any.
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, the empty item stands in as current
					// so that no row counts as the playing track.
					AudioItem currentTrackItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Sync with info in the cache file.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem entry = activity.playlist.getItem(i);
						if (entry != null)
						{
							String uri = entry.uri;
							boolean currentTrackEntry = entry.isSameAs(currentTrackItem);

							if (activity.cacheService.hasCacheEntry(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// An entry flagged downloaded is reset when caching is off or its
								// file name is empty or missing on disk; for example a flagged
								// entry with caching disabled ends with the flag false.
								if (cacheItem.downloaded)
								{
									if (!(keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()))
									{
										// Reset cache status to default if there is no file
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-live rows start
								// downloading; PLAYING or STREAMING rows that are not the
								// service's current track are marked STOPPED.
								if (autodownload && state == CacheItem.CacheState.QUEUED)
								{
									if (entry.isDownloadable() && !entry.type.isLiveStream())
									{
										activity.cacheService.downloadFile(entry.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(currentPlaylist && currentTrackEntry))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's row mirrors the service as STREAMING, PLAYING or
							// PAUSED; in any other service state the row is left as it is and the
							// pass moves on without counting a change.
							if (currentPlaylist && currentTrackEntry)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;
								changed = true;
							}
						}
					}
				}
				else
				{
					// Nothing is playing, so only the downloaded state is synced.

					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem entry = activity.playlist.getItem(i);
						if (entry != null)
						{
							String uri = entry.uri;
							if (activity.cacheService.hasCacheEntry(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded)
								{
									// A row whose file is still in place is skipped without
									// counting a change.
									if (keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
										continue;

									// Reset cache status to default if there is no file
									activity.cacheService.setDownloaded(uri, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		/**
		 * The Boolean result is the changed flag from doInBackground; nothing is redrawn for a
		 * cancelled pass or when the list has gone.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled())
			{
				if (changed && activity.trackList != null)
				{
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() { }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist, then updates the seek bar,
	 * times, buttons, blinking and title according to the action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!Audio67538.this.isPlayingThisPlaylist())
				return;

			if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.brirotec.touba.extra.STATE");
				intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; valueOf throws on null or an
				// unknown name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
				case Stopped:
				{
					if (Audio67538.this.seekBar == null)
						Audio67538.this.seekBar = (SeekBar)Audio67538.this.findViewById(R.id.seekbar);
					if (Audio67538.this.seekBar != null)
					{
						Audio67538.this.seekBar.setProgress(0);
					}

					Audio67538.this.setCurrentTime("0:00");

					Audio67538.this.updatePlayPauseButtons(false);

					Audio67538.this.startTitleBlink();

					// On stop a real title is blanked, while the no_track placeholder stays.
					if (Audio67538.this.statusText != null && !Audio67538.this.statusText.equals(getString(R.string.no_track)))
						Audio67538.this.setTrackTitle("");
				}
				break;

				case Preparing:
				{
					if (audioService != null)
						Audio67538.this.setTrackTitle(audioService.getNowPlayingText());

					// Preparing already shows pause, so the user can interrupt a slow start.
					Audio67538.this.updatePlayPauseButtons(true);

					Audio67538.this.startTitleBlink();

					if (Audio67538.this.seekBar != null)
						Audio67538.this.seekBar.setProgress(0);
					Audio67538.this.setCurrentTime("0:00");
				}
				break;

				case Playing:
				{
					Audio67538.this.updateControls();

					Audio67538.this.updatePlayPauseButtons(true);

					Audio67538.this.startTitleBlink();
				}
				break;

				case Paused:
				{
					Audio67538.this.updatePlayPauseButtons(false);

					if (Audio67538.this.blinker != null)
						Audio67538.this.blinker.start();
				}
				break;

				default:
					break;
				}

				// Every state change redraws the list so the row markers follow the player.
				RecyclerView.Adapter adapter = Audio67538.this.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio67538.this.seekBar != null)
				{
					final int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);

					Audio67538.this.seekBar.setProgress(position);
					Audio67538.this.setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; for example new text arriving while
				// the service is stopped and a real title is showing blanks the title instead.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = Audio67538.this.getString(R.string.no_track);
				else if (Audio67538.this.audioService != null && Audio67538.this.audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// Don't keep the track title if playback has stopped.

					if (Audio67538.this.statusText != null && !Audio67538.this.statusText.equals(Audio67538.this.getString(R.string.no_track)))
						nowPlaying = "";
				}
				Audio67538.this.setTrackTitle(nowPlaying);
			}
			else if ("com.brirotec.touba.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					Audio67538.this.setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the local one with the
	 * saved modes kept, is matched with the service and shown; a missing saved copy triggers an
	 * expansion, and an expansion error hides the progress view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the local playlist is replaced, so it compares the service's list
				// with the previous local one; a service with no playlist is also updated.
				boolean updateService = Audio67538.this.audioService != null && (Audio67538.this.audioService.getPlaylist() == null || Audio67538.this.audioService.getPlaylist().isSamePlaylist(Audio67538.this.playlist));

				// Keep the saved repeat and shuffle modes.

				Playlist.RepeatMode repeatMode = Audio67538.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio67538.this.getShuffleMode();

				Playlist loadedPlaylist = Audio67538_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio67538.this.playlist = loadedPlaylist;
					Audio67538.this.playlist.repeatMode = repeatMode;
					Audio67538.this.playlist.shuffleMode = shuffleMode;

					Audio67538.this.syncServicePlaylist(Audio67538.this.playlist);

					Audio67538.this.refreshList();
					Audio67538.this.updateShuffleIndicator(Audio67538.this.getShuffleMode());
					Audio67538.this.updateRepeatIndicator(Audio67538.this.getRepeatMode());

					// The loaded copy, now carrying the kept modes and the service's current row,
					// is written back through the manager.
					Audio67538.this.savePlaylist();

					if (updateService)
					{
						Audio67538.this.audioService.setPlaylist(Audio67538.this.playlist);
						Audio67538.this.audioService.startPosition = 0;
					}

					Audio67538.this.updateControls();
					// A paused service resumes the blinking time on the new list.
					if (Audio67538.this.audioService != null && isPlayingThisPlaylist())
					{
						if (Audio67538.this.audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Audio67538.this.expandPlaylist();
			}
			else if ("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except that the expanded list is not saved from here and
				// the progress view is hidden even when no playlist came back.
				boolean updateService = Audio67538.this.audioService != null && (Audio67538.this.audioService.getPlaylist() == null || Audio67538.this.audioService.getPlaylist().isSamePlaylist(Audio67538.this.playlist));

				Playlist.RepeatMode repeatMode = Audio67538.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio67538.this.getShuffleMode();

				Playlist loadedPlaylist = Audio67538_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio67538.this.playlist = loadedPlaylist;
					Audio67538.this.playlist.repeatMode = repeatMode;
					Audio67538.this.playlist.shuffleMode = shuffleMode;

					Audio67538.this.syncServicePlaylist(Audio67538.this.playlist);

					Audio67538.this.refreshList();
					Audio67538.this.updateShuffleIndicator(Audio67538.this.getShuffleMode());
					Audio67538.this.updateRepeatIndicator(Audio67538.this.getRepeatMode());

					if (updateService)
					{
						Audio67538.this.audioService.setPlaylist(Audio67538.this.playlist);
						Audio67538.this.audioService.startPosition = 0;
					}
				}

				Audio67538.this.hideRefreshProgress();
			}
			else if ("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brirotec.touba.Audio67538.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatus = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");

				if (errorStatus != null)
				{
					// The status extra must name a PlaylistStatus constant, or valueOf throws;
					// only ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							Audio67538.this.hideRefreshProgress();
						}
						break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reports the SetRingtoneService outcome as a toast naming the sound type; a missing type
	 * extra is treated as a ringtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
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
}
