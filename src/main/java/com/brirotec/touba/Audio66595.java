/*
 * Shows one audio playlist as a scrolling list with a transport bar. Playback goes through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio66595_PlaylistManager to load or expand it;
 * the result returns through PlaylistManagerReceiver, which stores it in playlist, hands it to the
 * service and redraws the list. onStart binds both services and registers three local broadcast
 * receivers, and onStop saves the playlist, cancels the cache pass, unbinds and unregisters them.
 * Player broadcasts only reach the controls while isPlaylistActive reports that the service holds
 * this same playlist. Track info runs from progress dialog 3 into details dialog 2, and setting a
 * sound runs through the settings and storage permission steps into SetRingtoneService.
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

public class Audio66595 extends AndromoActivity implements View.OnClickListener,
			   PlaylistAdapter.ContextMenuListener,
			   PlaylistAdapter.ItemClickListener {

	private static boolean sHasRegisteredWindow = true;

	/**
	 * Static, so every instance of this screen shares it; shouldShowAds asks it whether ads are
	 * allowed under the "none" key.
	 */
	private static AndromoActivity.AdGate sAdHelper = new AndromoActivity.AdGate();
	/**
	 * Holds the last background colour passed to applyColors other than -1; it paints the controls
	 * bar.
	 */
	private int backgroundColor;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it only when the field is null, and onStop unregisters it and sets the field
	 * back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Item whose details are being fetched while progress dialog 3 shows. It is saved in instance
	 * state, so after recreation onCreate can tell that a fetch was in flight.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch for dialog 3. It is cleared when the fetch completes, fails or is cancelled,
	 * and onDestroy cancels whatever is still running.
	 */
	TrackInfoTask trackInfoTask;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * These strings fill the sections of details dialog 2; an empty or null value hides that
	 * section. All of them survive recreation through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the details dialog, reapplied after layout so a rotated dialog
	 * reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Last text given to setTrackTitle. Comparing it with the no_track string tells whether a real
	 * title is currently shown.
	 */
	private String statusText;
	/**
	 * True from the moment dialog 2 is shown until it is confirmed or cancelled; onCreate uses it
	 * to force an immediate playlist reload.
	 */
	boolean showingTrackInfo;
	/**
	 * Last stream URL recorded by a metadata error with status -3 or -1. isNewStatus skips the
	 * fetch for that URL. Being volatile, a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item; until then startRefreshAnimation can
	 * only set refreshPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set only for expandable playlists; without it the refresh item is removed from the menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh spinner requested before the menu existed; onCreateOptionsMenu starts it
	 * once the item is available.
	 */
	private boolean refreshPending;
	private Playlist playlist;
	private boolean playlistExpandable;
	private boolean retaining;
	/**
	 * Sound request kept across permission dialogs: pendingType is the context-menu group (1
	 * ringtone, 2 notification, 3 alarm) and pendingIndex the track position. -1 in either means
	 * no request.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind a second time while a connection is still on its way.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;

	/**
	 * No station is set here (-1); the share fallback text asks StationNames for the name of this
	 * id.
	 */
	int stationId = -1;
	private Toast toast = null;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the track context
	 * menu and the handling of their selections.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set to false in onCreate; when true it asks for track 0 to start as soon as both the service
	 * and the playlist exist.
	 */
	private boolean autoPlayPending;
	/**
	 * Created on the thread that builds the activity, so runnables posted from fetch listeners run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index passed in the launch intent, or -1. It is consumed once, either on service
	 * connection or when the playlist view is refreshed, whichever finds both service and playlist
	 * first.
	 */
	private int autoPlayTrack = -1;
	private PlaybackTimer trackInfoTaskRef;
	private boolean cacheServiceBound;

	/**
	 * Receives the AudioService once bindService from onStart or playTrack completes; this is
	 * where this screen's playlist and the service's playlist get merged.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, final IBinder binder) {
			// The service is read through the binder's serviceRef; the checks below handle a null
			// result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			// Runs before the playlists are merged, so controls already reflect whether the
			// service is on this playlist.
			updateControls();

			if (audioService != null) {
				if (isPlaylistActive()) {
					// A paused track on this playlist makes the elapsed time blink, matching what
					// the Paused broadcast does.
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (statusBlinker != null) {
							statusBlinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service is given this playlist without autoplay. A service already
				// holding the same playlist keeps its own instance, and that instance replaces
				// both the field and the adapter's list, so screen and service share one object.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// A launch track index outranks autoPlayPending. Both are cleared once used, so a
				// later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the stored modes, which may differ from what the service had before
			// this screen connected.
			updateShuffleIcon(getShuffleModeOrDefault());
			updateRepeatIcon(getRepeatModeOrDefault());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceConnected = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, final IBinder binder) {
			// Once the cache service is bound, the context menu can show download state and the
			// sync pass can run.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Both named cache data files are set up before syncCache, because the sync pass reads
			// cache entries through this service.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.prefetch("Audio66595_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// A lost connection only clears the flag; onStop checks cacheServiceBound before
			// unbinding.
			cacheServiceBound = false;
			trackInfoTaskRef = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, so a paused track's elapsed
	 * time blinks. resetStatusBlink stops the timer and leaves the view visible.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				  currentTimeView
						  .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets the content view (see setContentLayout), so the views looked up
		// below exist from this point.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio66595_activity_title);

		// The controls bar is inflated from a stub. setInflatedId(View.NO_ID) keeps the id set in
		// the inflated layout instead of replacing it.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Listeners are attached only where the layout has the button, so a layout without some
		// controls still works.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton ib = (ImageButton)findViewById(R.id.prev);
		if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.next);
		if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null) ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ib != null) ib.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes never change its own size, so it can skip
		// relayout of the view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean isExpanding = false;
        // A bundle only exists on recreation. Each key read here must match the key written in
        // onSaveInstanceState.
        if (savedInstanceState != null) { 
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem pending = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfoItem = pending;
			// A saved pending item means a track-info fetch was interrupted; it forces the
			// playlist to load with a max age of 0.
			isExpanding = (pending != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once; because statusText then no longer equals
            // no_track, updateControls keeps it instead of asking the service.
            if (statusText != null) {
				setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so a rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Unless another activity is already loading the playlist, load or build it here.
		if (!Audio66595_PlaylistManager.isLoading(this)) {
			// Expandable playlists go through the playlist manager service; other playlists are
			// built here, synchronously, from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio66595_track_types, R.array.Audio66595_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// If this is new, always refresh from resource file.
				// If we need to refresh another time, only if file is a bit stale.
				long age = (showingTrackInfo || isExpanding) ? 0
						: 86400000L;
				// The max age is either 0, forcing a reload, or 86400000 ms, which is 24 hours.
				// Only a restart that was showing or fetching track info uses 0.
				loadPlaylistFromFile(age);
			} else {
				// Build playlist from resource file.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Key, source, modes and playlistId match those set in expandPlaylist; keep the
				// two in step when changing either.
				expander.key = "Audio66595/playlist_42";
				expander = expander.fromResources(this,
						R.array.Audio66595_track_files,
						R.array.Audio66595_track_titles,
						R.array.Audio66595_track_descriptions,
						R.array.Audio66595_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleModeOrDefault();
				expander.repeatMode = getRepeatModeOrDefault();
				expander.playlistId = this.getClass().getName();
				// The adapter and autoplay depend on playlist, so the view is refreshed only after
				// build.
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// Apparently other activity is loading playlist.
			// We do not care if this activity was rotated and is new.
			if (savedInstanceState == null) {
				// On recreation these flags already came from the bundle, so they are derived
				// again only on a fresh launch.
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio66595_track_types,
						R.array.Audio66595_track_files);
			}
			// Shows the refresh spinner for an expansion another screen started; before the menu
			// exists this only sets refreshPending.
			if (Audio66595_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Let volume controls control media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Fills the content ad slot; reloadAds repeats this call when the base class reloads ads.
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Display rotation at creation, or -1 when no display is available.
			rotation = display.getRotation();
		}

		// -1 means no accent was given, so the toolbar theme's text colour is used.
		applyThemeColors(-1);
	}

    /**
     * -1 is a sentinel: a bgColor of -1 leaves the controls bar background unchanged, and the
     * accent is passed on to applyThemeColors as is.
     */
    @Override
    protected void applyColors(int bgColor, int accentColor) {
    	if (bgColor != -1) {
    		backgroundColor = bgColor;
    		LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
    	}

		applyThemeColors(accentColor);
    }

	/**
	 * Example: with accentColor -1 and a toolbar theme, activeIconColor becomes that theme's text
	 * colour and inactiveIconColor its secondary text colour. Without a toolbar theme both stay at
	 * their current values.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				activeIconColor = accentColor;
			}
		} else {
			activeIconColor = accentColor;
		}
		// Inactive starts equal to active, so it still has a value when no toolbar theme exists.
		inactiveIconColor = activeIconColor;

		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, theme),
					activeIconColor);
		}

		ImageView btn = (ImageView)findViewById(R.id.play);
		if (btn != null) btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.pause);
		if (btn != null) btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(activeIconColor);

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(activeIconColor);

		btn = (ImageView)findViewById(R.id.prev);
		if (btn != null) btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.next);
		if (btn != null) btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
		// later recolour them to match the stored mode.
		btn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(activeIconColor);
	}

	@Override
	public String[] getActivityClasses() {
		// The class list comes from a shared resource array instead of being listed in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio66595_activity_title);
	}

    @Override
	protected boolean shouldShowAds() {
			return sAdHelper.isAllowed(this, "none");
	}

    @Override
	protected void setContentLayout() {
		// Layout used for this screen; onCreate looks up the controls stub and the recycler in it.
		setContentView(R.layout.audio_main);
    }

    @Override
	public void reloadAds() {
		super.reloadAds();
		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
	protected String getActivityType() {
			return "Audio";
	}

	/**
	 * Before the menu exists the request is only remembered in refreshPending; onCreateOptionsMenu
	 * replays it once refreshMenuItem is found.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem == null) {
			refreshPending = true;
		} else {
			refreshPending = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}

	/**
	 * Clears refreshPending even when no menu item exists, so a finished refresh is not replayed
	 * by a later onCreateOptionsMenu.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshPending = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an action when there is room and gets the share icon;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Only an expandable playlist can be refreshed; for others the item is removed and
		// refreshMenuItem stays null.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs each time the menu is shown, so the checked shuffle and repeat items always reflect the
	 * stored modes, not the state when the menu was inflated.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(
						getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
				Playlist.RepeatMode mode = getRepeatModeOrDefault();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.stop:
			// Stopping goes through an intent to the service, built with its own stop action,
			// instead of a direct call.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			isHandled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isHandled = true;
			break;

		case R.id.refresh:
			// The list position is stored first so restoreListPosition can scroll back after the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			logAudioEvent();
			getString(R.string.Audio66595_activity_title);
			isHandled = true;
			break;

		// Shuffle items are not marked handled, so the base class also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat items change the mode only when a playlist exists; otherwise the selection
			// falls through to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;

		// With a service track, its now-playing text "Song" becomes listening_to("Song"), and a
		// remote item adds a space and its uri. Without one, the playlist's current item goes
		// through buildShareText. An empty text falls back to listening_to with the station name.
		case R.id.share: {
				String trackTitle = "";
				if (audioService != null && audioService.hasTrack()) {
					trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder counts as having no title.
					if (trackTitle == null || trackTitle.length() <= 0
							|| trackTitle.equals(getString(R.string.no_track))) {
						trackTitle = "";
					} else {
						trackTitle = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						String url = item2.uri;
						if (trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += url;
					}
				} else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						trackTitle = buildShareText(item2);
					}
				}
				String shareText = (trackTitle.length() == 0)
						? getString(R.string.listening_to, StationNames.getName(this, stationId))
						: trackTitle;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				isHandled = true;
			}
			break;
		}
		return isHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * The local playlist is reordered first. A service list already in the same order as the local
	 * one is left alone, so a list the service shares with this screen is not reshuffled a second
	 * time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!serviceList.hasSameOrder(playlist))) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// The mode is written under PLAYLIST_MODE. getShuffleModeOrDefault reads this preference
		// back, so icons and menu follow the stored value rather than the playlist field.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Service, local playlist, icon and the REPEAT_MODE preference are updated in that order; a
	 * null service or playlist is simply skipped.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * First part of UI initialization.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is asynchronous; onServiceConnected sets audioService and serviceConnected
		// later.
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// All three receivers use LocalBroadcastManager, so they only get broadcasts sent inside
		// this app process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
			    "com.brirotec.touba.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.brirotec.touba.Audio66595.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirotec.touba.Audio66595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirotec.touba.Audio66595.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirotec.touba.Audio66595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirotec.touba.Audio66595.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the controls from whatever service state exists now; onServiceConnected calls it
		// again once the service arrives.
		updateControls();
	}

	/**
	 * Second part of UI initialization.
	 */
	private void updateControls() {
		// The seek bar is looked up again on each call because onStop clears the field. When the
		// layout has none, the method returns before touching any other control.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
				return;
		}
		// With no service, or a service playing another playlist, everything is reset: progress 0,
		// both times "0:00", the no_track title, blinking stopped, and the list redrawn.
		if (audioService == null || !isPlaylistActive()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetStatusBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// Progress and max use the service's position and duration values as they are, so
				// TimeFormatter.format(progress) matches the thumb.
				seekBar.setMax(audioService.getDuration());
				// If this is a fresh start (or restart after killing
				// activity), set track title.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
				}

				// -1 from the service means no position is known; it is shown as 0 and "0:00".
				int position = audioService.getPosition();
				String text;
				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);

				int duration = audioService.getDuration();
				text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(text);

				// Starts the once-a-second poll only while playing; progressUpdater reposts itself
				// for as long as that lasts.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
		  }
			// A new listener replaces any earlier one. Only user drags seek, and only when the
			// service is on this playlist; the elapsed text follows the thumb in both cases.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
				    boolean fromUser) {
						if (fromUser && audioService != null) {
								if (isPlaylistActive()) {
										audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
						}
				}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
			});
			// Pause shows only if the service is playing and the playlist is active.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (no fully visible row) mapped to 0,
	 * plus the playlist's playback state and current index. These go to the activity's own
	 * preferences, not the file returned by getPrefs.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here means a refresh or recreation can scroll back to the same row.
		saveListPosition();
		retaining = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only expandable playlists are reconsidered on restart: an EXPANDED status expands again, and
	 * a SAVED status reloads the file if it is older than 24 hours (86400000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio66595_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Re-expand playlist.
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Every key written here is read back in onCreate; renaming one side alone loses that
		// value.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is captured from the live dialog only while it shows; otherwise no scroll key is
		// written and onCreate reads 0.
		if (showingTrackInfo) {
			View scrollView = trackInfoView != null
					? trackInfoView.findViewById(R.id.scrollview) : null;
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The playlist is saved before anything is released, then the cache pass is cancelled, the
	 * services are unbound and the receivers unregistered.
	 */
	@Override
    public void onStop() {
		super.onStop();
		// A save already running in the manager is not started a second time.
		if (playlistExpandable) {
			if (!Audio66595_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags reset together, so the next onStart binds again.
		if (serviceConnected) {
				unbindService(audioServiceConnection);
				serviceConnected = false;
				serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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

		// A null trackTitleView makes updateControls treat the next start as fresh and take the
		// title from the service again.
		trackTitleView = null;
		seekBar = null;
		// Also clears refreshPending, so a refresh spinner is not replayed after the stop.
		stopRefreshAnimation();
	}

	/**
	 * Cancels an unfinished track-info fetch so its listener does not post dialogs to a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
    protected void onUserLeaveHint() {
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen; most player
	 * broadcasts and controls depend on it.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		String msg;
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands this playlist to the service first, then starts the play
				// action at the current index, or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
				    playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				startService(intent);
				logAudioEvent();
				getString(R.string.Audio66595_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist, the service moves to the other track.
			// Otherwise only the local selection moves and the list is redrawn; with no playlist a
			// toast is shown.
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
				    Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
				    Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast naming
			// the new state.
			Playlist.ShuffleMode mode = getShuffleModeOrDefault();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				msg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
			} else {
				msg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
			}
		} else if (id == R.id.indicator_repeat) {
			// The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
			// own toast.
			Playlist.RepeatMode mode = getRepeatModeOrDefault();
			switch (mode) {
			case OFF:
				mode = Playlist.RepeatMode.ONE_TRACK;
				msg = getString(R.string.repeating_current_song);
				setRepeatMode(mode, msg);
				break;

			case ONE_TRACK:
			  mode = Playlist.RepeatMode.ALL_TRACKS;
			  msg = getString(R.string.repeating_all_songs);
			  setRepeatMode(mode, msg);
				break;

			case ALL_TRACKS:
			  mode = Playlist.RepeatMode.OFF;
			  msg = getString(R.string.repeat_is_off);
			  setRepeatMode(mode, msg);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Builds the event name, which is "audio_event".
	 */
	private static String logAudioEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		logAudioEvent();
		getString(R.string.Audio66595_activity_title);
	}

	/**
	 * Each entry's group id selects the command and its item id carries the row position;
	 * onContextItemSelected decodes both. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info, 11 download and play, 12 download, 13 cancel download, 14 play, 15 stream, 16 pause,
	 * 17 stop, 18 rewind, 19 delete download.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			String title = item.title;
			menu.setHeaderTitle(title);
			// Track info is offered for every valid item.
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			// Cache entries follow the item's copy: play or delete it, cancel it while it
			// downloads, otherwise stream or download it.
			if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// The item's cache state chooses the entries: downloaded, queued or downloading,
				// or neither.
				CacheItem cacheItem = audioCacheService.getItem(item.uri);
				if (cacheItem.downloaded) {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				// Pause and stop appear only for the track the service is on in this same
				// playlist; pause also requires that it is playing.
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					if (audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				}
				// Rewind is offered for every downloadable, non-live item.
				menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The sound and share entries are controlled by the fields declared above; the ringtone
		// entry also requires isPhoneIdle.
		if (ringtoneEnabled) {
			if (isPhoneIdle()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1 marks an entry that
		// is not from this menu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem;
		Intent intent;

		switch (item.getGroupId()) {
			// Setting a sound first needs permission to write system settings. The storage
			// permission step follows only after that, either right away or after returning from
			// the settings screen.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSet(1, position);
					} else {
						requestSettingsPermissionForSet(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSet(2, position);
					} else {
						requestSettingsPermissionForSet(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSet(3, position);
					} else {
						requestSettingsPermissionForSet(3, position);
					}
				}
				break;

			// Shares the pressed row, not the playing track, with the same station-name fallback
			// as the options menu.
			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String trackTitle = buildShareText(audioItem);
							String shareText = (trackTitle.length() == 0)
									? getString(R.string.listening_to, StationNames
									.getName(this, stationId))
									: trackTitle;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist == null) {
					return true;
				}
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// The item is parked in pendingTrackInfoItem; onPrepareDialog for dialog 3
					// starts the fetch from it.
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
				break;

			// Download-and-play: a PendingIntent that would start playback at this position is
			// handed to the cache service, together with the playlist id, the manager prefix, the
			// title and a pending load intent for the playlist file.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator.next().
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent(
								"com.brirotec.touba.audio.action.PLAY", null, this,
								AudioService.class);
						serviceIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
						// This allows service to update displayed title.
						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						serviceIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
								Audio66595_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
						}
						// Intent for the playlist manager to load the saved playlist file; it
						// travels inside the play intent as a PendingIntent.
						Intent loadX = Audio66595_PlaylistManager.createLoadIntent(this,
								"Audio66595_playlist.json");
						serviceIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(),
										loadX,
										0));
						PendingIntent playIntent = PendingIntent.getService(this,
								requestCode, serviceIntent, 0);
						if (playIntent != null) {
							// With the cache service bound it is called directly; otherwise a
							// DOWNLOAD intent carries the uri, the autoplay flag and the play
							// intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							} else {
								Intent intent1 = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent1.putExtra("com.brirotec.touba.extra.FROM_URI",
										audioItem.uri);
								intent1.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
								intent1.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT",
										playIntent);
								startService(intent1);
							}
							logAudioEvent();
							getString(R.string.Audio66595_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download without playback; it uses the direct call when the cache
						// service is bound and an intent when it is not.
						if (audioCacheService == null) {
							Intent intent1 = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent1.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
							intent1.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
							startService(intent1);
						} else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Play and stream both go through playTrack; which of them the menu offers depends on
			// the cached download state.
			case 14:
			case 15:
				playTrack(position);
				logAudioEvent();
				getString(R.string.Audio66595_activity_title);
				break;

			// Pause and stop act only if the pressed row is the service's current track in this
			// same playlist; autoplay and start position are reset first.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;

			// On the service's current track, rewind seeks to 0 and clears the stored progress. On
			// any other track it only clears the stored progress, and only when the cache service
			// is bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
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

			// Deletes the cached copy, directly when the cache service is bound, otherwise with a
			// DELETE intent.
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent1 = new Intent("com.brirotec.touba.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent1.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
							startService(intent1);
						} else {
							audioCacheService.deleteCachedFile(audioItem.uri);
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
	 * Example: title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)"; a
	 * remote item adds a space and its uri. An item with no title uses its uri alone. The text is
	 * always wrapped in the listening_to string.
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			String msg = audioItem.title;
			if (msg != null && msg.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details in brackets appear only if at least one of artist, album or year is
				// non-empty, joined by ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					msg += " (";
					if (hasArtist) {
						msg += artist;
						if (hasAlbum) {
							msg += ", " + album;
							if (hasYear) {
								msg += ", " + year;
							}
						} else if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasAlbum) {
						msg += album;
						if (hasYear) {
							msg += ", " + year;
						}
					} else if (hasYear) {
						msg += year;
					}
					msg += ")";
				}
				if (audioItem.isRemote()) {
					String url = audioItem.uri;
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += url;
				}
				shareText = msg;
			} else {
				msg = audioItem.uri;
				if (msg != null && msg.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Dialog 2 shows the collected track details and dialog 3 is the indeterminate progress shown
	 * while they are fetched; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
				break;

			case 3: {
				ProgressDialog newDialog = new ProgressDialog(this);
				newDialog.setMessage(getString(R.string.getting_track_info));
				newDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
				// request builds and prepares it anew.
				newDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
				dialog = newDialog;
			}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Every detail section follows the same rule: heading, divider and text show when the
		// value is non-empty and are hidden (GONE) otherwise.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								(trackInfoTitle) : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						 if (line != null)
							 line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is applied in a posted runnable so it runs after the new
							// text has been laid out; before layout the view could not scroll that
							// far.
							final ScrollView scrollView = (ScrollView)trackInfoView
									.findViewById(R.id.scrollview);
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// The fetch is chosen by item type: a live stream uses MetadataFetchTask unless
			// isNewStatus rejects its URL, an asset uses AssetInfoTask on a file descriptor, and
			// any other item uses StreamInfoTask on its uri.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				String url = audioItem.uri;
				if (audioItem.type.isLiveStream()) {
					// A URL equal to lastBadHtml is not fetched again; the dialog opens with empty
					// stream info instead.
					if (isNewStatus(url)) {
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo info) {
								showTrackInfo(audioItem, info);
							}

							@Override
							public void onError(String badHtml, int statusCode) {
								// Only status codes -3 and -1 keep the stream; other errors are
								// asked again.
								if (statusCode == -3 || statusCode == -1) {
									lastBadHtml = badHtml;
								}
							}
						};
						// Stored in trackInfoTask so the progress dialog's cancel handler and
						// onDestroy can stop it.
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(url);
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					// The listener clears the fetch fields, then posts the dialog swap to the
					// handler so dialog calls run on the UI thread.
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final String title, final String album, final String artist,
								final String year) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Swaps dialog 3 for dialog 2.
										removeDialog(3);
										trackInfoTitle = audioItem.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							// A non-empty playlist folder is prefixed to the asset path: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3". With no playlist loaded
							// yet the uri is opened as it is.
							String file = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								file = folder + "/" + file;
							}
							// AssetManager.openFd throws IOException when the asset is missing or
							// stored compressed, which leads to the catch below.
							AssetFileDescriptor afd = getAssets().openFd(file);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										String msg = getString(R.string.unable_to_get_track_info);
										Toast.makeText(Audio66595.this, msg, Toast.LENGTH_LONG).show();
									}
								});
							}
						}

					} else {
						// Non-asset, non-live items are read from their uri.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// No pending item, for example after it was cleared: the progress dialog is
				// removed and an error toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							String msg = getString(R.string.unable_to_get_track_info);
							Toast.makeText(Audio66595.this, msg, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * A null URL counts as not new.
	 */
	private boolean isNewStatus(String found) {
		return (found != null && !found.equals(lastBadHtml));
	}

	/**
	 * Clears the fetch fields at once and fills the details on the UI thread. Artist, album and
	 * year are emptied because a stream has none; for non-empty info the title block and the
	 * stream status text are built from it.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String NL = System.getProperty("line.separator");
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item title "Radio" with song title "Tune" becomes "Radio", a
						// blank line, then "Tune"; with an empty song title only "Radio" remains.
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								(item.title + NL + NL + info.getSongTitle()) : item.title;
						String shoutcast = "";
						// The status text has five lines: online or offline (from a non-zero
						// status), current and unique listeners, peak, maximum and bitrate,
						// separated by the platform line separator.
						shoutcast += getString(info.status != 0
										? R.string.metadata_status_online : R.string.metadata_status_offline) + NL;
						shoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + NL;
						shoutcast += getString(R.string.metadata_peak_listeners,
								info.peakListeners) + NL;
						shoutcast += getString(R.string.metadata_max_listeners,
								info.maxListeners) + NL;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcast;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL, and any other mode, resets the shuffle drawable in the inactive colour; SHUFFLE
	 * keeps the current drawable and only switches to the active colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int resId;
			switch (mode) {
			case SEQUENTIAL:
				resId = R.drawable.ic_shuffle_black_24dp;
				ib.setImageDrawable(getResources().getDrawable(resId));
				ib.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				ib.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				resId = R.drawable.ic_shuffle_black_24dp;
				ib.setImageDrawable(getResources().getDrawable(resId));
				ib.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF uses the repeat drawable in the inactive colour, ONE_TRACK the repeat-one drawable in
	 * the active colour, and ALL_TRACKS the repeat drawable in the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int resId;
			switch (mode) {
			case OFF:
				resId = R.drawable.ic_repeat_black_24dp;
				iv.setImageDrawable(getResources().getDrawable(resId));
				iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				resId = R.drawable.ic_repeat_one_black_24dp;
				iv.setImageDrawable(getResources().getDrawable(resId));
				iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				resId = R.drawable.ic_repeat_black_24dp;
				iv.setImageDrawable(getResources().getDrawable(resId));
				iv.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				resId = R.drawable.ic_repeat_black_24dp;
				iv.setImageDrawable(getResources().getDrawable(resId));
				iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. If the permission
		// was granted, the parked request continues with the storage step; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1) {
					if (pendingIndex != -1) {
						// Continue the interrupted request
						requestStoragePermissionForSet(pendingType, pendingIndex);
					}
				}
			} else {
				// Failed to get permission, so give up this one
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Parks the request, then asks the user whether to open the system screen for writing
	 * settings; declining or cancelling clears the parked request.
	 */
	private void requestSettingsPermissionForSet(final int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						//"No": Give up this request
						pendingType = -1;
						pendingIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app itself.
						intent.setData(Uri.parse("package:com.brirotec.touba"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showPermissionDialog(msg, listener, cancelListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The request code is the parked group number 1–3, so each case maps it to its
		// RingtoneManager type.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The parked request is cleared whatever the result, so a refusal is not retried later.
		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The playlist's current index is moved even when the service is missing. Playback itself
	 * needs both an adapter item at that position and a service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the title view makes updateControls fetch the new track's title from the
			// service.
			trackTitleView = null;
			// If the service is not connected yet, the same play intent is used to bind, and
			// updateControls then runs from onServiceConnected.
			if (!serviceConnected) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * The title view is looked up once and cached; onStop and playTrack clear the cache to force a
	 * fresh lookup and title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows and play hides only when the service is playing this very playlist; in every
		// other case play shows.
		boolean isActive = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeText;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeText = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeText = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			typeText = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: "
			  + String.valueOf(type));
		}
		return typeText;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
			// Enum valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", defaultName));
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		// The fallbacks apply only when loadSavedShuffleMode returns null, which happens only if
		// getPrefs returns null; otherwise the stored name, or SEQUENTIAL as its default, wins.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultName = Playlist.RepeatMode.OFF.name();
			mode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", defaultName));
		}
		return mode;
	}

	/**
	 * Same fallback order as getShuffleModeOrDefault: preference, then playlist, then service,
	 * then OFF.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for ringtones isPhoneIdle. Each failure ends with a toast instead of a request
	 * to SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		if (!isExternalStorageMounted()) {
			String txt = getString(R.string.unable_to_set_no_external_storage,
			    getRingtoneTypeName(type));
			Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
 .show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(position)
				? playlist.getItem(position) : null;
		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				String txt = getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(type));
				Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
			} else {
				if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				// The service gets the item, the playlist folder and the type; its result returns
				// through SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
	 * always true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		}
		return true;
	}

	/**
	 * Parks the request, then either runs it at once when storage permission is already granted or
	 * asks for it, with the group number as request code for onRequestPermissionsResult.
	 */
	private void requestStoragePermissionForSet(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			String msg = getString(R.string.file_save_permission_request);
			// If the system says a rationale should be shown, the message comes first and the
			// permission is requested only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								//"No": Give up this request
								pendingType = -1;
								pendingIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is used as request code, so
								// onRequestPermissionsResult receives the same group number.
								ActivityCompat.requestPermissions(Audio66595.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showPermissionDialog(msg, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Group numbers 1–3 are menu codes, not RingtoneManager types; this switch maps them,
			// with 3 becoming TYPE_ALARM.
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			this.pendingType = -1;
			this.pendingIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons; its which argument tells OK from Cancel.
	 */
	private void showPermissionDialog(String msg,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat preferences live in this named file, separate from the activity
		// preferences used for the list position.
		return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
	}

	private boolean isPhoneIdle() {
		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return (manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		// Only return true if both read/write are true.
		return (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()));
	}

	/**
	 * True only with the cache service bound, a non-empty name, and a file at the path the service
	 * gives for it.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache() {
		// The old pass stops at its next isCancelled check, and its onPostExecute skips the
		// redraw, so only the newest pass refreshes the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused, so a new message replaces the one on screen instead of
			// queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(this,
						"", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Polls the service position every 1000 ms while playing. The loop ends when the service is
	 * gone, the seek bar has been cleared by onStop, or playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String s = TimeFormatter.format(position);
						setCurrentTimeText(s);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Does nothing until currentTimeView has been looked up, since the blinker only toggles that
	 * view.
	 */
	private void resetStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The manager reloads the saved file only if it is older than ageMillis (0 forces a reload);
	 * the answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFromFile(long ageMillis) {
		Intent intent = new Intent(
				"com.brirotec.touba.Audio66595.PlaylistManager.action.LOAD", null, this,
				Audio66595_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
				"Audio66595_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.brirotec.touba.Audio66595.PlaylistManager.action.SAVE", null, this,
				Audio66595_PlaylistManager.class);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
				"Audio66595_playlist.json");
		// The playlist is handed over through a static slot before the service starts, since it is
		// not put in the intent.
		Audio66595_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
	 * the result arrives as a PLAYLIST_EXPANDED broadcast, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.brirotec.touba.Audio66595.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio66595_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio66595/playlist_42";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		expander.playlistId = this.getClass().getName();
		// This local playlist is only given to the manager; the playlist field stays unchanged
		// until the expanded one arrives.
		Playlist playlist = expander.build();
		Audio66595_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio66595_track_files);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio66595_track_titles);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio66595_track_descriptions);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio66595_track_types);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio66595_playlist.json");
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position and restarts the cache sync.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio66595));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		syncCache();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only if the service is stopped, or paused on another playlist.
				// Example: a service paused on this same playlist is left paused, but
				// autoPlayTrack is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Prepares a freshly loaded playlist before the service gets it: the current track the service
	 * is on is looked up in the new list, and the service's playback state is copied over.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService == null || loadedPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.sync();
			// When the service list matches this screen's playlist, the index step is skipped and
			// only the state is copied.
			if (!servicePlaylist.matches(playlist)) {
				// A service busy with an unrelated playlist is left alone.
				if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
					return;
				}
				// Example: the service list says index 4 but plays a different item; that item is
				// searched in the loaded list by identity, then by uri, and becomes the current
				// index if found.
				int prevIndex = servicePlaylist.getCurrentIndex();
				// Keep the track the service is on, looked up in the loaded playlist.
				if (prevIndex == -1
						|| !AudioItem.areSame(
						servicePlaylist.getItem(prevIndex),
						audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						prevIndex = loadedPlaylist.indexOf(item);
						if (prevIndex == -1) {
							prevIndex = loadedPlaylist.indexOfUri(item.uri);
						}
					} else {
						prevIndex = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(prevIndex)) {
					loadedPlaylist.setCurrentIndex(prevIndex);
				}
			}
			// The loaded playlist takes over the service's playback state so the list shows the
			// right play or pause marks.
			loadedPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the player. It
	 * returns whether anything changed, so onPostExecute only redraws the list when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio66595 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// Reads the activity's fields from the worker thread; it stops early at each
			// isCancelled check.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// With caching off, every downloaded mark is dropped; with caching on, only
				// entries whose file is missing lose it.
				boolean keep = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist an empty item is used, so no row counts as current.
					AudioItem currentItem = (isSamePlaylist)
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded flag survives only if caching is on and the file
								// exists.
								if (cacheItem.downloaded) {
									if (!(keep && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag is repaired: the flag is
									// set when the file exists, otherwise the state falls back to
									// NONE.
									if (keep && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state comes from the entry read before the updates above, so
								// queued and playing decisions use the old value.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrentItem)) {
									// A row marked playing or streaming that is not the service's
									// current item is set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped service leaves it untouched.
							if (isSamePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded marks are reconciled; rows with no
					// change skip the changed flag through continue.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasCacheEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (keep && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keep && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Redraws only if the pass finished uncancelled, something changed, and the list still
			// exists.
			if (!isCancelled() && (Boolean)result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
	 * Mirrors player broadcasts into the controls and the list. All events are ignored while the
	 * service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioService.PlaybackState state;
			if (!Audio66595.this.isPlaylistActive()) {
				// Ignore events from service when service is controlling a playlist
				// other than this one.
				return;
			}
			if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
				    .getStringExtra("com.brirotec.touba.extra.STATE");
				intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				// The state travels as an enum name; valueOf throws if it is missing or unknown.
				state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Playing redraws the controls fully, which also restarts the progress poll.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					resetStatusBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (statusBlinker != null) {
						statusBlinker.start();
					}
					break;

				// Stopped resets the bar and blanks the title, unless the title is already
				// no_track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetStatusBlink();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Preparing shows the new title and the pause button before audio starts, with
				// progress back at 0.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetStatusBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}
				// Every state change also redraws the list so its row markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar and elapsed text follow positions pushed by the service.
					int position = intent.getIntExtra(
					    "com.brirotec.touba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String s = TimeFormatter.format(position);
					setCurrentTimeText(s);
				}
			} else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED"
			    .equals(action)) {
				String title = intent
				    .getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track. A stopped service blanks a real title, so stale
				// text does not linger.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignore. NowPlayingTextChanged event will update display.
			} else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title; a missing message leaves the
				// title unchanged.
				String errorText = intent
				    .getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// With no type extra, 1 (RingtoneManager.TYPE_RINGTONE) is used for the toast text.
			int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
			if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set, getRingtoneTypeName(type)));
			} else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
				showToast(getString(R.string.unable_to_set_sound, getRingtoneTypeName(type)));
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces the field, a missing
	 * file starts an expansion, and an expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brirotec.touba.Audio66595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, by comparing the service list with the old
				// playlist.
				boolean isLoadingAudioPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Audio66595.this.getRepeatModeOrDefault();
				Playlist.ShuffleMode mode = Audio66595.this.getShuffleModeOrDefault();
				Playlist loadedPlaylist = Audio66595_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					// The stored modes are applied to the loaded list first, then it is aligned
					// with the service and shown.
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());
					// The loaded playlist is written back at once through the manager.
					savePlaylist();
					if (isLoadingAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// After a load the controls are redrawn and a paused track on this playlist
					// starts blinking again.
					updateControls();
					if (audioService != null) {
						if (isPlaylistActive()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (statusBlinker != null) {
									statusBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.brirotec.touba.Audio66595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Rebuild the playlist from resources.
				Audio66595.this.expandPlaylist();
			} else if ("com.brirotec.touba.Audio66595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, but the playlist is not saved here because the expand
				// request already asked the manager to save after expanding.
				boolean isLoadingServicePlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Audio66595.this.getRepeatModeOrDefault();
				Playlist.ShuffleMode mode = Audio66595.this.getShuffleModeOrDefault();
				Playlist loadedPlaylist = Audio66595_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleModeOrDefault());
					updateRepeatIcon(getRepeatModeOrDefault());
					if (isLoadingServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no expanded playlist was handed over.
				stopRefreshAnimation();
			} else if ("com.brirotec.touba.Audio66595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.brirotec.touba.Audio66595.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as a PlaylistStatus name; only ERROR_EXPANDING needs handling
				// here.
				String primaryStatus = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
				if (primaryStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(primaryStatus);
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
}
