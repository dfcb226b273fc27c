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

//******************************************************************************
//** Player
//******************************************************************************
public class Audio66594 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
//==============================================================================
//** Variables
//==============================================================================
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
	 * ads are allowed, passing the fixed key "none".
	 */
	private static AndromoActivity.AdGate themeChecker = new AndromoActivity.AdGate();
	/**
	 * accentColor and toolbarColor keep this initial value until applyThemeColors assigns them.
	 * Accent tints the transport buttons, times, title and active mode indicators; toolbarColor
	 * tints inactive indicators.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarColor = 0xdfffffff;
	/**
	 * Assigned only when applyColors receives a background other than -1, and applied to the
	 * music_controls layout at the same time.
	 */
	private int trackBackgroundColor;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private PlaybackTimer pendingAction;
	private int rotationAtStart = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed once: onServiceConnected or refreshPlaylistView play it and reset it to -1,
	 * whichever gets a playlist and a service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Passed to StationNames.getName to build the fallback "listening to" share text when no track
	 * text could be built.
	 */
	int trackIndexHint = -1;
	/**
	 * Last text given to setTrackTitle, kept even while the view is missing. It is saved and
	 * restored across recreation and compared with the no_track string to decide whether a newer
	 * title may overwrite it.
	 */
	private String statusText;
	/**
	 * pendingRequestType holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRequestValue the track position, across the permission dialogs and the system
	 * settings screen. -1 in either means nothing is pending, and every outcome path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick mode changes replace the visible text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	//**-----------------------------------------
	//** UI items
	//**-----------------------------------------
	protected RecyclerView recyclerView;
	/**
	 * Used only to save and restore the first fully visible row in the activity's own preferences.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Looked up lazily; playTrack and onStop set it to null so the next setTrackTitle finds the
	 * view again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set only when onCreateOptionsMenu keeps the refresh item. While it is null,
	 * startRefreshAnimation records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	private TextView currentTimeView;
	private TextView totalTimeView;

	//**-----------------------------------------
	//** Service connection states
	//**-----------------------------------------
	private boolean serviceBound = false;
	/**
	 * True from the moment a bind is requested until onStop, so onStart does not request a second
	 * bind while one is in flight or already connected.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * Service instance obtained from the binder. It can be null even after binding, so each use
	 * checks it.
	 */
	private AudioService playerService;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries the service as a reference that is read with get(); a null result
			// leaves playerService null and the steps below skip their work.
			playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls before the playlist hand-over below, against whichever local
			// playlist is already present.
			refreshPlayerUi();
			// When this playlist is loaded but paused, the time blinks.
			if ((playerService != null) && isPlayingThisPlaylist()
				&& (playerService.getState() == AudioService.PlaybackState.Paused))
			{
				startTrackBlink();
			}

			if ((playlist != null) && (playerService != null))
			{
				//**---------------------------------------------------
				//** If this is the same playlist, always use the
				//** playlist in the audio player service so that
				//** the track indexes match up.
				//**---------------------------------------------------
				Playlist p1 = playerService.getPlaylist();
				// The service already holds a non-empty playlist; otherwise the else branch gives
				// it this activity's playlist.
				if ((p1 != null) && (p1.size() != 0))
				{
					if (playlist.isSamePlaylist(p1))
					{
						playlist = p1;
						// startPosition goes back to 0 and the service's auto-play is turned off,
						// the same pair of steps each hand-over in this activity makes.
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
						if (a != null) a.setPlaylist(p1);
					}
				}
				else
				{
					// An absent or empty service playlist is replaced by the local one, so the
					// service has something to play when a track is requested.
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
				}

				// A track named by the launching intent takes precedence over a pending auto-play
				// of track 0, and both markers are cleared so neither runs again on a later
				// connection.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			//**---------------------------------------------------
			//** Update shuffle and repeat indicators
			//**---------------------------------------------------
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; playerService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects and prefetches the service's data files first, then starts a syncCache pass
			// so the list rows reflect the cache state as soon as the service is bound.
			cacheService.selectFile("audio_cache.dat");
			cacheService.prefetch("Audio66594_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Clears pendingAction as the cache service goes away.
			pendingAction = null;
		}
	};

	//**-----------------------------------------
	//** Update flags
	//**-----------------------------------------
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once it has the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; without it the item is removed.
	 */
	private boolean needRefreshAction;
	/**
	 * Set during a configuration change by onRetainCustomNonConfigurationInstance and cleared
	 * again in onPause.
	 */
	private boolean retainedInstance;

	private boolean progressBlinkOn = false;
	/**
	 * At most one pass runs at a time, because syncCache cancels the previous task before starting
	 * a new one and onStop cancels it too.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it; listener
	 * callbacks use it to show and remove dialogs.
	 */
	private final Handler handler = new Handler();

	//**-----------------------------------------
	//** Receivers
	//**-----------------------------------------
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	//**-----------------------------------------
	//** Player state
	//**-----------------------------------------
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Keeps the share action pinned in the options menu; when false the item is removed.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * True while the track info dialog is showing. It is saved across recreation, and on restore
	 * it makes onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. Empty or null parts hide their section, and all of
	 * them are saved and restored with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info is being fetched. Non-null means the progress dialog 3 is waiting for a
	 * result, and the item is parcelled into the saved state so the fetch can resume after
	 * recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL whose last metadata fetch failed with code -1 or -3. isNotLastBadHtml uses it to
	 * skip refetching that URL, and it survives recreation through the saved state.
	 */
	volatile String lastBadHtmlUrl;

	/**
	 * Timer to blink current position
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			//**---------------------------------------------------
			//** Toggle visible / invisible
			//**---------------------------------------------------
			if (currentTimeView != null)
			{
				// The flag is read before it flips, so with progressBlinkOn starting false the
				// first tick hides the time, the second shows it, and so on.
				currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});

	/**
	 * Started by refreshPlayerUi while the service plays. Each run updates the seek bar and time,
	 * then reposts itself one second later for as long as isPlaying stays true.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((playerService != null) && (seekBar != null))
			{
				int ms = playerService.getPosition();
				// A position of -1 means the service has no position, so the time text falls back
				// to 0:00.
				if (ms != -1)
				{
					seekBar.setProgress(ms);
					setCurrentTimeText(TimeFormatter.format(ms));
				}
				else
				{
					seekBar.setProgress(ms);
					setCurrentTimeText("0:00");
				}

				//**---------------------------------------------------
				//** Schedule a delayed run if state still playing
				//**---------------------------------------------------
				if (playerService.isPlaying()) seekBar.postDelayed(progressTicker, 1000L);
			}
		}
	};

//==============================================================================
//** Public Methods
//==============================================================================
	@Override
	public final String[] getActivityClasses()
	{
		// Class names are read from the activity_000_classes string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio66594_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return themeChecker.isAllowed(this, "none");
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
		// After the base reload, the content ad is loaded again into contentAdLayout.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void applyColors(int backgroundColor, int controlColor)
	{
		// -1 means keep the current background; the control color is passed on, where -1 means
		// take it from the toolbar theme.
		if (backgroundColor != -1)
		{
			trackBackgroundColor = backgroundColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) controlLayout.setBackgroundColor(trackBackgroundColor);
		}

		applyThemeColors(controlColor);
	}

	private void applyThemeColors(int color)
	{
		//**---------------------------------------------------
		//** A color of -1 means the color is taken from the
		//** toolbar theme.
		//**---------------------------------------------------
		if (color == -1)
		{
			// If the theme has no toolbar_theme attribute (id 0), accentColor keeps its previous
			// value.
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		// toolbarColor starts as the accent and is replaced by the toolbar theme's secondary text
		// color, computed with accentColor passed in, when that theme exists.
		toolbarColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			toolbarColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		// Transport buttons, title and both times take the accent. Shuffle and repeat take
		// toolbarColor here; updateShuffleIndicator and updateRepeatIndicator switch active modes
		// to the accent later.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) title.setTextColor(accentColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(accentColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(accentColor);
	}

	@Override
	public final void onItemClick(int i)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (i < 0) return;
		//**---------------------------------------------------
		//** Play the selected track
		//**---------------------------------------------------
		playTrack(i);
		buildEventName();
		getString(R.string.Audio66594_activity_title);
	}

	/**
	 * Sets the local current index, hands the playlist to the service and sends it a play Intent
	 * for that index. Without a service, or if the adapter has no item at that position, only the
	 * local index changes.
	 */
	private void playTrack(int track)
	{
		//**-----------------------------------------
		//** Track index must be set before we get the
		//** audio item so that we play the requested track.
		//**-----------------------------------------
		if (playlist != null) playlist.setCurrentIndex(track);

		// The item is read from the adapter's playlist, which onServiceConnected may have replaced
		// with the service's own instance so the indexes agree.
		PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = (a != null) ? (AudioItem)a.getItem(track) : null;
		if ((trackItem != null) && (playerService != null))
		{
			//**---------------------------------------------------
			//** Set the playlist in the service and start playing.
			//**---------------------------------------------------
			playerService.setPlaylist(playlist);
			playerService.startPosition = 0;
			playerService.setAutoPlay(false);

			// The TRACK_INDEX extra selects the track. The same Intent is reused for binding when
			// the service is not bound yet.
			Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", track);
			startService(intent);

			trackTitleView = null; //** Force rebind to view
			if (!serviceBound)
			{
				//** Bind the service
				serviceBinding = true;
				// Returns without refreshing, because onServiceConnected calls refreshPlayerUi
				// once the binding completes.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * The stored preference wins. loadRepeatMode returns null only when no preferences object is
	 * available, and only then do the playlist, the service and finally OFF decide, in that order.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = loadRepeatMode();
		if (repeat == null)
		{
			repeat = (playlist != null) ? playlist.repeatMode :
				(playerService != null) ? playerService.getRepeatMode() :
				Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * Same order as getRepeatMode: stored preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = loadShuffleMode();
		if (shuffle == null)
		{
			shuffle = (playlist != null) ? playlist.shuffleMode :
				(playerService != null) ? playerService.getShuffleMode() :
				Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Writes the mode to the service, the local playlist, the indicator and the "REPEAT_MODE"
	 * preference, in that order. commit() writes synchronously, so the next getRepeatMode reads
	 * the new value. A non-empty extra is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String extra)
	{
		//**---------------------------------------------------
		//** Update the service and the playlist
		//**---------------------------------------------------
		if (playerService != null)
		{
			playerService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", repeat.name());
				e.commit();
			}
		}
		if ((extra != null) && (extra.length() > 0)) showToast(extra);
	}

	/**
	 * Updates both the local playlist and the service's copy, reshuffling them when shuffle is
	 * switched on, then stores the mode under "PLAYLIST_MODE". Switching back to SEQUENTIAL sets
	 * the mode only; the shown code does not reorder either list here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String extra)
	{
		//**---------------------------------------------------
		//** Update the playlist and shuffle the playlist
		//**---------------------------------------------------
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		//**---------------------------------------------------
		//** Update the playlist in the service and shuffle it
		//** unless it has the same items as this playlist
		//**---------------------------------------------------
		Playlist p1 = (playerService != null) ? playerService.getPlaylist() : null;
		if (p1 != null)
		{
			p1.shuffleMode = shuffle;
			// The service copy is shuffled only when there is no local playlist or hasSameOrder
			// reports a different order, so a copy already in the freshly shuffled local order is
			// not reshuffled.
			if ((shuffle == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist != null) ? !p1.hasSameOrder(playlist) : true)) p1.shuffle();
		}

		updateShuffleIndicator(shuffle);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", shuffle.name());
				e.commit();
			}
		}
		if ((extra != null) && (extra.length() > 0)) showToast(extra);
	}

	/**
	 * SHUFFLE only changes the tint to the accent and keeps the current drawable; the other modes
	 * reset the shuffle icon and tint it with toolbarColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null)
		{
			switch (shuffle)
			{
				case SHUFFLE:
					b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					b.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Active repeat modes take the accent and inactive ones toolbarColor; ONE_TRACK is the only
	 * mode that uses the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			switch (repeat)
			{
				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads both modes through the getters, so stored preferences win over the playlist and
	 * service values.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Every entry from onCreateItemContextMenu uses the track position as its item id and the
	 * action as its group id: 1 to 4 set sounds or share, 6 is track info, 11 to 19 are cache and
	 * playback actions. Handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		Intent i;

		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		case 1: //** Ringtone
			if (ringtoneEnabled)
			{
				// With permission to modify system settings already granted, the flow goes
				// straight to the storage permission step. Otherwise the user is first sent to the
				// system settings screen, and onActivityResult resumes the flow.
				if (canWriteSettings())
				{
					requestWritePermissionThenSet(1, id);
				}
				else
				{
					requestWriteSettingsPermission(1, id);
				}
			}
			break;

		case 2: //** Notification sound
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestWritePermissionThenSet(2, id);
				}
				else
				{
					requestWriteSettingsPermission(2, id);
				}
			}
			break;

		case 3: //** Alarm sound
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestWritePermissionThenSet(3, id);
				}
				else
				{
					requestWriteSettingsPermission(3, id);
				}
			}
			break;

		case 4: //** Share
			if (shareEnabled)
			{
				i = null;
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else
				{
					// The share text comes from buildNowPlayingText, which wraps the track text in
					// the listening_to string.
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						String txt = buildNowPlayingText(audioItem);
						if (txt.length() == 0)
						{
							txt = getString(R.string.listening_to, StationNames.getName(this, trackIndexHint));
						}

						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, txt);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				if (i != null) startActivity(i);
			}
			break;

		case 6: //** Track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					//** Request the track info
					trackInfoItem = audioItem;
					// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
					// trackInfoItem.
					showDialog(3);
				}
			}
			break;

		// Only downloadable, non-live items are handled. A play Intent for AudioService is wrapped
		// in a PendingIntent and given to the cache service, which receives it as the auto-play
		// action for the finished download.
		case 11: //** Download and play
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
				{
					// Each PendingIntent gets its own request code from IdGenerator.
					// PendingIntents whose Intents differ only in extras are treated as the same
					// one, so distinct codes keep the play intent and the load intent separate.
					int requestCode = IdGenerator.next();
					Playlist p1 = playlist;
					String audioTitle = audioItem.title;

					i = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
					i.putExtra("com.brirotec.touba.extra.TRACK_INDEX", id);
					i.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
					if (p1 != null) i.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", p1.id);
					i.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
						Audio66594_PlaylistManager.getPrefix());
					if ((audioTitle != null) && (!audioTitle.isEmpty()))
					{
						i.putExtra("com.brirotec.touba.extra.TITLE", audioTitle);
					}

					// The play intent also carries a PendingIntent that starts the playlist
					// manager loading "Audio66594_playlist.json", so the playlist can be loaded
					// when the download triggers playback.
					Intent loadIntent = Audio66594_PlaylistManager.createLoadIntent(this, "Audio66594_playlist.json");
					i.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent =
						PendingIntent.getService(this, requestCode, i, 0);
					if (pendingIntent != null)
					{
						// A bound cache service is called directly; otherwise the same request is
						// sent as a DOWNLOAD Intent with AUTOPLAY true.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
							intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						buildEventName();
						getString(R.string.Audio66594_activity_title);
					}
					else
					{
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Same conditions as group 11, but the download is requested without auto-play.
		case 12: //** Cache file
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
				{
					if (cacheService != null)
					{
						cacheService.downloadFile(audioItem.uri);
					}
					else
					{
						i = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
						i.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
						startService(i);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it the selection does nothing.
		case 13: //** Stop download
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
			}
			break;

		// 14 is offered for downloaded items and 15 for streaming, and both are handled
		// identically here through playTrack.
		case 14:
		case 15:
			playTrack(id);
			buildEventName();
			getString(R.string.Audio66594_activity_title);
			break;

		case 16: //** Pause
			// Pause and stop act only on the track the service is currently playing from this
			// playlist, matching the condition under which onCreateItemContextMenu offers these
			// entries.
			if ((playerService != null) && (playlist != null)
				&& playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(id))
			{
				playerService.startPosition = 0;
				playerService.setAutoPlay(false);
				i = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
				startService(i);
			}
			break;

		case 17: //** Stop
			if ((playerService != null) && (playlist != null)
				&& playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(id))
			{
				playerService.startPosition = 0;
				playerService.setAutoPlay(false);
				i = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(i);
			}
			break;

		// For the service's current track the playback position is sought to 0 and the cached
		// progress cleared. For any other track only the cached progress is cleared, which needs
		// the bound cache service.
		case 18: //** Reset position
			if ((playerService != null) && (playlist != null))
			{
				boolean changed = false;
				if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
					playerService.seekTo(0);

					if (cacheService != null) cacheService.setProgress(playlist.getUri(id), 0);
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(id), 0);
					changed = true;
				}
				if (changed)
				{
					// Redrawn so the rows show the reset progress.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19: //** Delete cached file
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
						startService(intent);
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
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent i = new Intent("com.brirotec.touba.Audio66594.PlaylistManager.action.LOAD", null, this,
			Audio66594_PlaylistManager.class);
		i.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio66594_playlist.json");
		i.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	private static String buildEventName()
	{
		// "Audio" lower-cased gives "audio", so the result is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void setCurrentTimeText(String currentTime)
	{
		//**---------------------------------------------------
		//** Cache the view so findViewById runs only once
		//**---------------------------------------------------
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(currentTime);
	}

	private void setTotalTimeText(String totalTime)
	{
		// Caches the view on first use, like setCurrentTimeText.
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(totalTime);
	}

	/**
	 * Builds "title (album, artist, year)" with only the non-empty parts, adds the URI for remote
	 * items, and wraps the result in the listening_to string. For example title "Song", no album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)". An item without a title falls back to
	 * its URI alone.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String txt = "";
		if (audioItem != null)
		{
			String extra1 = audioItem.title;
			if ((extra1 != null) && (extra1.length() > 0))
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = extra1 + " (";
					if (hasAlbum)
					{
						details += album;
						if (hasArtist) details += ", " + artist;
						if (hasYear) details += ", " + year;
					}
					else if (hasArtist)
					{
						details += artist;
						if (hasYear) details += ", " + year;
					}
					else if (hasYear)
					{
						details += year;
					}
					extra1 = details + ")";
				}
				if (audioItem.isRemote())
				{
					txt = ((extra1.length() > 0) ? extra1 + " " : extra1) + audioItem.uri;
				}
				else
				{
					txt = extra1;
				}
			}
			else
			{
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) txt = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, txt);
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is recorded even when the view cannot be found, so the text survives into the
		// saved state.
		statusText = trackTitle;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	private boolean isPlayingThisPlaylist()
	{
		// Used as the gate for most player UI updates: the service must exist, this activity must
		// have a playlist, and isSamePlaylist must match the two.
		return (playerService != null) && (playlist != null) && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible. Playing is shown only when the service plays this
	 * activity's own playlist, so playback of another playlist leaves the play button showing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view)
	{
		Intent i;
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				// Hands the local playlist to the service and plays its current index, or index 0
				// when there is no playlist, with PLAYER_TYPE 0.
				if (playerService != null)
				{
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;

					i = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					i.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
					startService(i);

					buildEventName();
					getString(R.string.Audio66594_activity_title);
				}
			}
			else if (id == R.id.pause)
			{
				if (playerService != null)
				{
					i = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (playerService != null)
				{
					i = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this playlist, the command goes to the service.
				// Otherwise only the local current index moves and the rows are redrawn to show
				// it.
				if (isPlayingThisPlaylist())
				{
					i = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
					startService(i);
				}
				else
				{
					if (playlist != null)
					{
						//**---------------------------------------------------
						//** Need to update list item states
						//**---------------------------------------------------
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) a.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					i = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
					startService(i);
				}
				else
				{
					if (playlist != null)
					{
						//**---------------------------------------------------
						//** Need to update list item states
						//**---------------------------------------------------
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) a.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows the new state as a toast.
				Playlist.ShuffleMode m = getShuffleMode();
				if (m == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
				// each with a toast.
				Playlist.RepeatMode m = getRepeatMode();
				switch (m)
				{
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

	/**
	 * Builds the long-press menu for a row; each entry carries the action as its group id and the
	 * position as its item id, which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		//**---------------------------------------------------
		//** Create the context menu
		//**---------------------------------------------------
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info (group 6) is offered for every valid item, whether or not the cache
				// service is bound.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				// Cache entries follow the item's copy: play or delete it, cancel it while it
				// downloads, otherwise stream or download it.
				if ((cacheService != null) && item.isDownloadable() && !item.type.isLiveStream())
				{
					// The cache and playback entries depend on the bound cache service and on the
					// item being downloadable and not a live stream.
					CacheItem cacheItem = cacheService.getItem(item.uri);
					if (cacheItem.downloaded)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_play);
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					}
					else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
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
					// Pause appears only while playing and stop for any state, both only for the
					// service's current track from this playlist.
					if ((playerService != null) && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						if (playerService.isPlaying()) menu.add(16, position, 0, R.string.audio_context_menu_pause);
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; the other sound entries do not.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio66594_activity_title);

		//**---------------------------------------------------
		//** Inflate the music controls
		//**---------------------------------------------------
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Inflates the music controls into the stub. NO_ID leaves the inflated root's own id
			// in place rather than assigning one.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		// Wires play, pause, prev, next, shuffle and repeat to onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Tracks whether track info is being restored, which makes the playlist load below use a
		// maximum age of 0.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-flight item counts as restoring track info even when the dialog was not
			// showing.
			if (trackInfoItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so a recreated activity does not
		// replay the launch track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is already loading, no second load starts; the flags are recomputed on
		// a fresh start and the spinner is shown if an expansion is running.
		if (!Audio66594_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio66594_track_types,
				R.array.Audio66594_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				//** Saved playlists older than one day are reloaded
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the current modes, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio66594/playlist_41";
				Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio66594_track_files,
					R.array.Audio66594_track_titles, R.array.Audio66594_track_descriptions,
					R.array.Audio66594_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				// The activity's class name becomes the playlist id.
				loaded.playlistId = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio66594_track_types, R.array.Audio66594_track_files);
			}
			if (Audio66594_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Remembers the display rotation at creation; it stays -1 if no display is available.
		if (display != null) rotationAtStart = display.getRotation();
		applyThemeColors(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type preference is refreshed each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if it
		// is not running, and onServiceConnected completes the setup.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound without flag tracking beyond cacheBound.
		if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// All three receivers go through LocalBroadcastManager, so they only see broadcasts sent
		// inside this process.
		if (audioServiceReceiver == null)
		{
			//**---------------------------------------------------
			//** Register the receiver
			//**---------------------------------------------------
			IntentFilter i = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
			i.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			i.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
			i.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
			i.addAction("com.brirotec.touba.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, i);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter i = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
			i.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, i);
		}

		if (playlistReceiver == null)
		{
			IntentFilter i = new IntentFilter("com.brirotec.touba.Audio66594.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addAction("com.brirotec.touba.Audio66594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addAction("com.brirotec.touba.Audio66594.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addAction("com.brirotec.touba.Audio66594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addAction("com.brirotec.touba.Audio66594.PlaylistManager.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, i);
		}

		// Runs before any service connection is ready, so the controls start in the idle state
		// until onServiceConnected refreshes them.
		refreshPlayerUi();
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named file. The list position uses getPreferences
		// instead, which is a separate file private to this activity.
		return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// A missing key gives OFF. Playlist.RepeatMode.valueOf requires the stored string to be an
		// exact constant name.
		return (prefs != null) ? Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// A missing key gives SEQUENTIAL.
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Redraws seek bar, times, title and play/pause from the service's state. When the service is
	 * not playing this playlist everything goes back to idle: disabled seek bar, 0:00 times and
	 * the no_track title.
	 */
	private void refreshPlayerUi()
	{
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			//**---------------------------------------------------
			//** Test if service is already playing the playlist
			//**---------------------------------------------------
			if ((playerService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (playerService.hasTrack())
				{
					seekBar.setMax(playerService.getDuration());
					// The service's now-playing text replaces the title only when no view is
					// cached, no text is recorded, or the text is the no_track placeholder, so
					// other titles such as error messages stay.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(playerService.getNowPlayingText());
					}
					int ms = playerService.getPosition();
					if (ms != -1)
					{
						seekBar.setProgress(ms);
						setCurrentTimeText(TimeFormatter.format(ms));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					ms = playerService.getDuration();
					if (ms != -1)
					{
						setTotalTimeText(TimeFormatter.format(ms));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (playerService.isPlaying())
					{
						// Starts the one-second ticker, which keeps reposting itself while
						// playback continues.
						seekBar.postDelayed(progressTicker, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener is installed on each refresh; only user drags seek, and only when
				// the service plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && (playerService != null))
						{
							if (isPlayingThisPlaylist()) playerService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				//**---------------------------------------------------
				//** Update start / pause button
				//**---------------------------------------------------
				updatePlayPauseButtons(playerService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				//**---------------------------------------------------
				//** Update start / pause button
				//**---------------------------------------------------
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				// stopTrackBlink does nothing until currentTimeView is cached. The
				// setCurrentTimeText calls just above look the view up first, so this call must
				// stay after them.
				stopTrackBlink();

				//**---------------------------------------------------
				//** Refresh the list so no track item stays selected
				//**---------------------------------------------------
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			}
		}
	}

	private void stopTrackBlink()
	{
		// The view is left visible as the blinker stops, so the time never stays hidden.
		if ((progressBlinker != null) && (currentTimeView != null))
		{
			progressBlinker.stop();
			// The view is made visible after stop, so it does not stay hidden mid-blink.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTrackBlink()
	{
		if (progressBlinker != null) progressBlinker.start();
	}

	private void resetSeekBar()
	{
		// Looks the seek bar up again if onStop cleared it.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists need work here. EXPANDED means expanded but not saved, so it
		// is expanded again; SAVED reloads with the 24-hour limit; other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio66594_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				//**---------------------------------------------------
				//** An expanded playlist was not saved so expand it again
				//**---------------------------------------------------
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and playback index whenever the activity leaves the
		// foreground.
		saveListPosition();
		retainedInstance = false;
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running track info fetch so its listener does not post dialogs after
		// destruction.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		//** Indicate that we should keep the playing state
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The in-flight item is parcelled so onCreate can show its track info again after
		// recreation.
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtmlUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				// The scroll offset is captured from the live dialog only when it is showing;
				// otherwise the last stored value is saved.
				trackInfoScrollY = v.getScrollY();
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 shows track info that is already collected. Dialog 3 is the progress dialog
		// that starts the fetch each time it is prepared.
		switch (id)
		{
		case 2: //** Track info
			// Each optional section's heading, divider and text are shown or hidden together,
			// depending on whether the text is non-empty.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView;
				TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null)
				{
					t.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				{
					View partLabel = trackInfoView.findViewById(R.id.artist_heading);
					View partLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (partLabel != null) partLabel.setVisibility(View.VISIBLE);
						if (partLine != null) partLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (partLabel != null) partLabel.setVisibility(View.GONE);
						if (partLine != null) partLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				{
					View partLabel = trackInfoView.findViewById(R.id.album_heading);
					View partLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (partLabel != null) partLabel.setVisibility(View.VISIBLE);
						if (partLine != null) partLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (partLabel != null) partLabel.setVisibility(View.GONE);
						if (partLine != null) partLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				{
					View partLabel = trackInfoView.findViewById(R.id.year_heading);
					View partLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (partLabel != null) partLabel.setVisibility(View.VISIBLE);
						if (partLine != null) partLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (partLabel != null) partLabel.setVisibility(View.GONE);
						if (partLine != null) partLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				{
					View partLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View partLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (partLabel != null) partLabel.setVisibility(View.VISIBLE);
						if (partLine != null) partLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (partLabel != null) partLabel.setVisibility(View.GONE);
						if (partLine != null) partLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				{
					View partLabel = trackInfoView.findViewById(R.id.description_heading);
					View partLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (partLabel != null) partLabel.setVisibility(View.VISIBLE);
						if (partLine != null) partLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text is laid out;
								// ScrollView.scrollTo clamps to the content size, so scrolling
								// earlier could stop short.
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
						if (partLabel != null) partLabel.setVisibility(View.GONE);
						if (partLine != null) partLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3: //** Getting track info
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null)
			{
				// Live streams fetch stream metadata, unless the URL last failed with -1 or -3;
				// other items read tags from the asset or from the stream through a TrackInfoTask.
				if (audioItem.type.isLiveStream())
				{
					if (isNotLastBadHtml(audioItem.uri))
					{
						trackInfoItem = audioItem;

						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new MetadataFetchTask.Listener()
						{
							@Override
							public void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
							{
								showTrackInfoDialog(audioItem, shoutcastInfo);
							}

							@Override
							public void onError(String url, int errorCode)
							{
								// -1 and -3 mark this URL as bad, so reopening its track info
								// skips the network fetch; other failures are asked again.
								if (errorCode == -3 || errorCode == -1) lastBadHtmlUrl = url;
							}
						});
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(new String[] { audioItem.uri });
						// Returns with the progress dialog still showing; the listener replaces it
						// with dialog 2 when the info arrives.
						return;
					}
					// A URL marked bad goes straight to the info dialog with empty metadata.
					showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
					return;
				}

				//**---------------------------------------------------
				//** The item is not streaming media so simply look up
				//** the audio metadata for the item.
				//**---------------------------------------------------
				trackInfoItem = audioItem;
				TrackInfoTask.Listener onFileInfoFetched = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(final String title, final String album, final String artist,
						final String year)
					{
						// Clears the task state at once, then moves the dialog switch onto the
						// handler's thread. An empty fetched title falls back to the item's title,
						// and the stream section is blanked.
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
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
				if (audioItem.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(onFileInfoFetched);
					trackInfoTask = assetInfoTask;
					try
					{
						String path = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3"; an
						// empty or null folder leaves "a.mp3".
						String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + path : path;
						// AssetManager.openFd throws for assets it cannot map, for example ones
						// stored compressed; the catch below then shows the dialog with the item's
						// own fields.
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				StreamInfoTask streamInfoTask = new StreamInfoTask(onFileInfoFetched);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[] { audioItem.uri });
				return;
			}
			// Without an item there is nothing to fetch, so the progress dialog is removed, posted
			// so it runs after the current showDialog call finishes.
			if (handler != null)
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
			break;

		default:
			break;
		}
	}

	private boolean isNotLastBadHtml(String url)
	{
		// A null URL counts as bad, so no fetch is attempted for it.
		return (url != null) && (!url.equals(lastBadHtmlUrl));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2: //** Track info
			// Keeps the inflated view so onPrepareDialog and onSaveInstanceState can reach its
			// fields. OK and cancel clear showingTrackInfo so the dialog is not restored later.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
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
					}).create();

		case 3: //** Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the running fetch and forgets the item,
					// so nothing is restored or shown afterwards.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//** Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the action bar when shareMenuVisible is set and removed
		// otherwise.
		if (shareMenuVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefreshAction is set; a spinner requested before
		// the item existed starts now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.stop: //** Stop playback
			if (playerService != null)
			{
				i = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(i);
			}
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Prefers the service's now-playing text, adding the URI for remote items, whenever the
		// service has a track, even one from another playlist. Otherwise it uses the local current
		// item, and falls back to the station name when both are empty.
		case R.id.share:
			String txt = "";
			if ((playerService != null) && playerService.hasTrack())
			{
				String title = playerService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
				{
					txt = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = playerService.getCurrentItem();
				if ((audioItem != null) && audioItem.isRemote())
				{
					if (txt.length() > 0) txt += " ";
					txt += audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				txt = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (txt.length() == 0)
			{
				txt = getString(R.string.listening_to, StationNames.getName(this, trackIndexHint));
			}

			i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, txt);
			startActivity(i);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat mode changes from the menu need a local playlist; without one the item is
			// passed to super.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.refresh: //** Expand the playlist
			// The list position is saved before expanding, so the reloaded list scrolls back to
			// it.
			saveListPosition();
			expandPlaylist();
			buildEventName();
			getString(R.string.Audio66594_activity_title);
			handled = true;
			break;

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;

		//**---------------------------------------------------
		//** Check the shuffle mode
		//**---------------------------------------------------
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				item = subMenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}

		//**---------------------------------------------------
		//** Check the repeat mode
		//**---------------------------------------------------
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving one.
		if (playlistExpandable && (!Audio66594_PlaylistManager.isSaving(this)))
		{
			saveCurrentPlaylist();
		}
		// Stops the cache pass, because the services it reads are unbound next.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// Drops cached views so the next refreshPlayerUi and setTrackTitle look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE Intent
	 * starts, so the service finds it when it handles the request.
	 */
	private void saveCurrentPlaylist()
	{
		Intent i = new Intent("com.brirotec.touba.Audio66594.PlaylistManager.action.SAVE", null, this,
			Audio66594_PlaylistManager.class);
		i.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio66594_playlist.json");
		Audio66594_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code equals the pending type (1, 2 or 3). An empty grantResults array, as on
		// a cancelled request, sets nothing, and the pending values are cleared in every case.
		switch (requestCode)
		{
		case 1: //** Ringtone
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2: //** Notification
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3: //** Alarm
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the button argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Second step for setting a sound: make sure storage write permission is granted, then start
	 * the set. The pending values are recorded first so the asynchronous callbacks know which
	 * track and type to use.
	 */
	private void requestWritePermissionThenSet(int requestType, int itemId)
	{
		pendingRequestType = requestType;
		pendingRequestValue = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			//**-----------------------------------------
			//** Permission is not granted
			//**-----------------------------------------
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				//**-----------------------------------------
				//** Explain why the permission is needed before
				//** asking again.
				//**-----------------------------------------
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType becomes the request code, which
								// onRequestPermissionsResult maps back to the sound type.
								ActivityCompat.requestPermissions(Audio66594.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestValue = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestType = -1;
							pendingRequestValue = -1;
						}
					}
				);
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			return;
		}

		// With the permission already granted the sound is set right away and the pending values
		// are cleared.
		switch (requestType)
		{
		case 1: //** Ringtone
			setRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2: //** Notification sound
			setRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3: //** Alarm sound
			setRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	/**
	 * Opens the system page where the user can allow this app to modify system settings; the
	 * answer returns through onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int requestType, int itemId)
	{
		pendingRequestType = requestType;
		pendingRequestValue = itemId;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brirotec.touba"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestValue = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingRequestValue = -1;
				}
			}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) //** Write settings
		{
			if (canWriteSettings())
			{
				// Continues only if a request is still pending, and re-checks canWriteSettings
				// because the user may have left the setting off.
				if ((pendingRequestType != -1) && (pendingRequestValue != -1))
				{
					requestWritePermissionThenSet(pendingRequestType, pendingRequestValue);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime check for this, so the answer is true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int id;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for ringtones. It then starts SetRingtoneService with the item, the folder and the
	 * type; the outcome arrives through SetRingtoneReceiver.
	 */
	private void setRingtoneOrSound(int id, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						//** Can't set ringtone without a telephone service
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						//**---------------------------------------------------
						//** Launch the operation in the background
						//**---------------------------------------------------
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
	{
		// ShoutcastInfo.empty() is compared by identity, so only that exact instance counts as
		// empty.
		if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
		{
			String newline = System.getProperty("line.separator");
			// A non-empty song title is placed under the item title after two line separators. The
			// status block has five lines: online or offline, current and unique listeners, peak,
			// maximum and bitrate.
			trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
				audioItem.title + newline + newline + shoutcastInfo.getSongTitle() : audioItem.title;
			trackInfoShoutcast =
				getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners,
					Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + newline +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + newline +
				getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + newline +
				getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Stream items have no tag data, so artist, album and year are blanked.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		// Task state is cleared at once; the dialog switch is posted so it also works when called
		// from a fetch callback.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean isCachedFileOnDisk(String path)
	{
		// Requires the bound cache service and a non-empty name, then checks the path the service
		// resolves for it.
		return (cacheService != null) && (path != null) && (path.length() > 0)
			&& new File(cacheService.getFilePath(path)).exists();
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; -1, when no row is fully visible, is stored as
			// 0. The playback state name and current index are saved alongside it.
			int selectedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selectedPosition == -1) selectedPosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", selectedPosition);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			// Scrolls to the saved row, or row 0 when none was saved.
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Hands the given playlist to the player service, keeping the current
	 * track if the service was playing the same playlist.
	 */
	private void updatePlaylistIfEqual(Playlist newPlaylist)
	{
		// Keeps the service's current track when the service holds a matching playlist. If the
		// service's own index no longer points at its playing item, the item is looked up in
		// newPlaylist by identity, then by URI. For example, a playing item with URI U at position
		// 5 of the new list makes 5 the new current index. A service playlist that is not the same
		// playlist stops the hand-over entirely.
		if ((playerService != null) && (newPlaylist != null))
		{
			Playlist current = playerService.getPlaylist();
			if (current != null)
			{
				Playlist.sync();
				if (!current.matches((Object) playlist))
				{
					if (!current.isSamePlaylist(newPlaylist)) return;

					int index = current.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), playerService.getCurrentItem()))
					{
						AudioItem currentItem = playerService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied into the new playlist before it is handed
				// over.
				newPlaylist.playbackState = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startPosition = 0;
		}
	}

	/**
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache()
	{
		// The task gets the activity reference before execute, because doInBackground reads the
		// activity's fields through it.
		if (cacheTask != null) cacheTask.cancel(true);
		cacheTask = new CacheUpdateTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio66594));
		}
		else
		{
			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
			if (a != null) a.setPlaylist(playlist);
		}
		// The scroll position is restored and the cache state re-synced each time the list
		// changes.
		restoreListPosition();
		syncCache();

		if ((playlist != null) && (playerService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
				// Pending auto-play starts only when the service is stopped, or paused on a
				// different playlist, so it does not interrupt playback. autoPlayTrack is cleared
				// even when nothing is played.
				if (playerService.isStopped() ||
					(playerService.isPaused() && !isPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isStopped() ||
					(playerService.isPaused() && !isPlaying))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// The shared Toast is created once and its text replaced, so a new message takes over
			// the visible toast.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Start refresh animation, or remember to start it once the menu item exists
	 */
	private void startRefreshAnimation()
	{
		boolean startPendingProgress;
		if (refreshMenuItem != null)
		{
			// Replaces the refresh item's icon with the refresh_progress layout.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startPendingProgress = false;
		}
		else
		{
			startPendingProgress = true;
		}
		startProgressWhenReady = startPendingProgress;
	}

	/**
	 * Stop refresh animation
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Restores the icon and drops any deferred start request.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Registers an empty builder playlist with the current modes as the manager's current
	 * playlist, then asks the manager to expand the four track arrays and save the result. The
	 * outcome arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent("com.brirotec.touba.Audio66594.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio66594_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio66594/playlist_41";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		Audio66594_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66594_track_files);
		i.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66594_track_titles);
		i.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66594_track_descriptions);
		i.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66594_track_types);
		i.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio66594_playlist.json");
		i.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);

		startRefreshAnimation();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The type defaults to 1, which is RingtoneManager.TYPE_RINGTONE, so a missing extra
			// is named as a ringtone.
			int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
			if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				showToast(getString(R.string.sound_set, getRingtoneTypeName(type)));
			}
			else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action))
			{
				showToast(getString(R.string.unable_to_set_sound, getRingtoneTypeName(type)));
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the playlist manager's results: loaded or expanded playlists replace the
			// local one and are passed on to the service, a failed load triggers an expansion, and
			// an expansion error stops the spinner.
			final String action = intent.getAction();
			Playlist.RepeatMode repeatSavedMode;
			Playlist.ShuffleMode shuffleSavedMode;
			Playlist updatedPlaylist;
			boolean updatedIsService;

			if ("com.brirotec.touba.Audio66594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because it compares the
				// service's playlist with the old local one. A service without a playlist also
				// receives the new one.
				updatedIsService = (playerService != null) &&
					((playerService.getPlaylist() == null) || playerService.getPlaylist().isSamePlaylist(playlist));

				//**---------------------------------------------------
				//** Keep the current repeat/shuffle modes
				//**---------------------------------------------------
				repeatSavedMode = getRepeatMode();
				shuffleSavedMode = getShuffleMode();

				updatedPlaylist = Audio66594_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatSavedMode;
					playlist.shuffleMode = shuffleSavedMode;

					updatePlaylistIfEqual(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded playlist is saved again through the manager.
					saveCurrentPlaylist();

					if (updatedIsService)
					{
						//**---------------------------------------------------
						//** Update the playlist in the player service
						//**---------------------------------------------------
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}

					//**---------------------------------------------------
					//** Update player UI
					//**---------------------------------------------------
					refreshPlayerUi();
					if ((playerService != null) && isPlayingThisPlaylist()
						&& (playerService.getState() == AudioService.PlaybackState.Paused))
					{
						startTrackBlink();
					}
				}
				return;
			}
			if ("com.brirotec.touba.Audio66594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//**---------------------------------------------------
				//** Expand the playlist and save it
				//**---------------------------------------------------
				expandPlaylist();
				return;
			}
			if ("com.brirotec.touba.Audio66594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				updatedIsService = (playerService != null) &&
					((playerService.getPlaylist() == null) || playerService.getPlaylist().isSamePlaylist(playlist));

				// Same steps as after a load, except for the save, because the expand request
				// already asked the manager to save.
				repeatSavedMode = getRepeatMode();
				shuffleSavedMode = getShuffleMode();

				updatedPlaylist = Audio66594_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatSavedMode;
					playlist.shuffleMode = shuffleSavedMode;

					updatePlaylistIfEqual(playlist);
					refreshPlaylistView();
					updateModeIndicators();

					if (updatedIsService)
					{
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.brirotec.touba.Audio66594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.brirotec.touba.Audio66594.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Errors carry a PlaylistStatus name; only ERROR_EXPANDING changes anything here,
				// by stopping the spinner.
				String statusStr = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.brirotec.touba.extra.STATE");
				intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateStr))
				{
				case Preparing:
					if (playerService != null)
					{
						setTrackTitle(playerService.getNowPlayingText());
					}
					// During preparation the pause button shows at once, with the time steady at
					// 0:00.
					updatePlayPauseButtons(true);
					stopTrackBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// Stop resets position and buttons, and blanks the title unless it already
					// shows no_track.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTrackBlink();
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				case Playing:
					// A full refresh restores duration, time and title, and restarts the
					// one-second ticker.
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopTrackBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					// A paused track keeps its buttons idle and blinks the current time.
					startTrackBlink();
					break;

				default:
					break;
				}
				// Rows are redrawn after each state change so the highlighted track follows
				// playback.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
				return;
			}
			if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Positions arrive in milliseconds, with 0 when the extra is missing.
					int ms = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(ms);
					setCurrentTimeText(TimeFormatter.format(ms));
				}
				return;
			}
			if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked while the service is
				// stopped and a real title is still shown.
				if ((nowPlaying != null) && (nowPlaying.length() != 0))
				{
					if ((playerService != null) && (playerService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if (!"com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)
				&& "com.brirotec.touba.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Background pass over the playlist that makes each cache entry's downloaded flag and state
	 * agree with the files on disk and with the player. It returns whether anything changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio66594 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				final boolean autoCleanupEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.playerService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// playing item; isPlayingItem is only consulted together with isSamePlaylist.
					AudioItem playingItem = isSamePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on each step, so syncCache and onStop can end a
					// pass early.
					for (int i = 0; (i < size) && !isCancelled(); ++i)
					{
						//**---------------------------------------------------
						//** Check the status of each cached item
						//**---------------------------------------------------
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isPlayingItem = audioItem.isSameAs(playingItem);
							if (activity.cacheService.hasCacheEntry(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									// A downloaded entry stays downloaded only while
									// CacheSettings.isCacheEnabled() is true and its file exists;
									// otherwise its flag is cleared.
									if (!(autoCleanupEnabled && activity.isCachedFileOnDisk(cacheItem.fileName)))
									{
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the flag is confirmed when the
									// file exists under the same setting, and reset to NONE
									// otherwise.
									if (autoCleanupEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))
									{
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								//**---------------------------------------------------
								//** If enabled, download queued items
								//**---------------------------------------------------
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only with auto-download enabled
								// and for downloadable, non-live items.
								if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
									{
										activity.cacheService.downloadFile(audioItem.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!isSamePlaylist || !isPlayingItem))
								{
									//**---------------------------------------------------
									//** The item is no longer playing
									//**---------------------------------------------------
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							//**---------------------------------------------------
							//** Sync the state of the currently playing item
							//**---------------------------------------------------
							if (isSamePlaylist && isPlayingItem)
							{
								// The current item is marked STREAMING or PLAYING while playing
								// and PAUSED while paused; a stopped player leaves its state
								// unchanged.
								if (activity.playerService.isPlaying())
								{
									if (activity.playerService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.playerService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the disk checks run. Entries that are already
					// consistent are skipped with continue, so they do not count as changes.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (activity.cacheService.hasCacheEntry(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded)
								{
									if (autoCleanupEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (autoCleanupEnabled && activity.isCachedFileOnDisk(cacheItem.fileName))
									{
										activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only after an uncancelled pass that changed something, and only
			// while the activity still has its RecyclerView.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) a.notifyDataSetChanged();
			}
		}
	}
}
