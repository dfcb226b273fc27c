/*
 * Runs a screen that lists a playlist of audio tracks above a bar of player controls. It hands
 * playback to a bound AudioService and downloads to a bound AudioCacheService. A separate
 * playlist-manager service loads, expands and saves the list, and reports back through local
 * broadcasts to PlaylistManagerReceiver. That receiver installs the list here and lines the
 * player's copy up with it. AudioServiceReceiver turns playback broadcasts into updates of the
 * seek bar, times, title and play/pause buttons. onStart binds both services and registers all
 * three receivers; onStop saves the list, cancels the cache pass, unbinds and unregisters. Track
 * info uses two managed dialogs: a progress dialog whose preparation starts a background fetch,
 * then a details dialog filled from the shared trackInfo fields.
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
import android.graphics.drawable.Drawable;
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

/**
 * Handles the control-bar buttons itself, and receives row taps and long-press menu requests from
 * the list adapter through the two PlaylistAdapter listener interfaces.
 */
public class Audio66600 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Ids passed to showDialog and removeDialog. The first is the details dialog; the second is
	 * the progress dialog shown while details are fetched. onCreateDialog and onPrepareDialog
	 * switch on them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_ACTIVITY_INDICATOR = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	// Kinds of sound requests; also used as permission request codes.
	private static final int RINGTONE_TYPE = 1;
	private static final int NOTIFICATION_SOUND_TYPE = 2;
	private static final int ALARM_SOUND_TYPE = 3;

	// Context menu groups.
	private static final int RINGTONE_GROUP_ID = 1;
	/**
	 * Every entry is added with one of these as its group and the playlist index as its item id,
	 * so onContextItemSelected recovers the row with getItemId and the action with getGroupId.
	 */
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final int PLAY_NOW_GROUP_ID = 11;
	private static final int DOWNLOAD_GROUP_ID = 12;
	private static final int REMOVE_FROM_CACHE_GROUP_ID = 13;
	private static final int PLAY_GROUP_ID = 14;
	private static final int STREAM_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int RESET_PLAYBACK_SETTINGS_GROUP_ID = 18;
	private static final int DELETE_FROM_DEVICE_GROUP_ID = 19;

	/**
	 * File name handed to the playlist manager for load, save and expand requests, and for the
	 * reload intent built when a track is downloaded and then played.
	 */
	private static final String PLAYLIST_FILENAME = "Audio66600_playlist.json";
	/**
	 * Key given to each PlaylistExpander built here, both in onCreate and in expandPlaylist.
	 */
	private static final String FOLDER = "Audio66600/playlist_5";
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000 = 86,400,000), used as the oldest saved
	 * playlist onCreate will accept.
	 */
	private static final long ONE_DAY = 86400000L;

	private static boolean isFirstRun = true;
	/**
	 * Shared by every instance of this screen; shouldShowAds asks it whether ads may show.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

	/**
	 * Builds "audio_event" by lower-casing the type word and adding a suffix.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once and then reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queuing another toast.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Starting tint for the controls until applyColorTheme derives the real primary and secondary
	 * colors from the theme or from a caller's value.
	 */
	private int primaryColor = -536870913,
			secondaryColor = -536870913;

	private int backgroundColor;
	/**
	 * serviceBound is set once the player connects and cleared in onStop. bindPending stops
	 * onStart from binding a second time while a bind is already requested, and is cleared only in
	 * onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean retaining;

	/**
	 * Each flag decides whether the matching long-press entry is offered, and is checked again
	 * before the entry's action runs.
	 */
	private boolean ringtoneAllowed = true,
			notificationAllowed = true,
			alarmAllowed = true,
			shareAllowed = true;

	/**
	 * Decides whether the toolbar share action is kept when the options menu is built.
	 */
	private boolean shareActionAllowed = true;

	/**
	 * Stays -1 in this class; it is passed to StationNames.getName to build the share text used
	 * when nothing better is available.
	 */
	int focusedIndex = -1;
	/**
	 * Remember which sound type and row a permission flow is for while dialogs or system screens
	 * are open; -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	private boolean cacheBound;
	private Audio66600.CacheSyncTask cacheSyncTask;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Views are looked up lazily and cached; onStop drops trackTitleView and seekBar so the next
	 * use finds them again.
	 */
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle. It is saved with the instance state and compared with the
	 * no-track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaybackTimer pendingWork;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Flipped on each blinker tick to alternate the current-time view between shown and hidden
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;

	private Playlist playlist;
	/**
	 * True when the resource track list can be expanded by the playlist manager; this decides
	 * between loading a saved list and building one directly from resources.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Kept only while the options menu holds a refresh item; toggleRefreshAnimation and
	 * stopRefreshAnimation put the spinner on it and take it off.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * needRefreshAction keeps the refresh item in the menu. progressActive records that a spinner
	 * was asked for before the menu existed, so onCreateOptionsMenu starts it later.
	 */
	private boolean needRefreshAction;
	private boolean progressActive;
	/**
	 * Track to start once both the service and the playlist are ready, taken from the launching
	 * intent; -1 means none. autoPlayPending asks for track 0 instead.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Created on the activity's thread, so runnables posted to it from task callbacks touch
	 * dialogs and fields on that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * True while the details dialog is meant to be visible; it is saved across recreation and
	 * makes onCreate load the saved list with a max age of 0 instead of a day.
	 */
	boolean showingTrackInfo;

	/**
	 * Text shown by the details dialog. fillTrackInfo or a task callback writes it,
	 * onPrepareDialog reads it, and onSaveInstanceState keeps it so a recreated dialog shows the
	 * same data.
	 */
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The track whose details are being fetched. It is saved as a parcelable, so a recreated
	 * activity knows a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Uri of the last live stream whose metadata request failed with code -1 or -3. It is
	 * volatile, so a write from the fetch callback is visible on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * View inflated for the details dialog; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder binder)
		{
			// The binder holds only a reference to the service, so audioService can be null here;
			// each later use below checks for that, and updateControls turns to its no-playback
			// branch in that case.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			updateControls();

			// A track of this list that was paused before the screen connected makes the current
			// time start blinking again.
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
					startTimeBlink();
			} // If audio is paused...

			// Reconciles the two playlists. If the service already holds a non-empty list equal to
			// ours, its instance is adopted so the current index and state shown match the player.
			// If it holds nothing, ours is handed over. A different non-empty list is left playing
			// untouched.
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					boolean similar = playlist.isSamePlaylist(audioPlaylist);

					if (similar)
					{
						playlist = audioPlaylist;
						// Each hand-over resets startPosition to 0 and turns autoplay off, so the
						// service does not resume or start by itself.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track requested by the launching intent starts now that the service exists;
				// both requests are consumed so they do not fire again on a later bind.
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
				} // If playing a new track...
			} // If there is a playlist...

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(
				ComponentName className)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder binder)
		{
			// Once connected, the cache service is pointed at its data file and its prefetch is
			// started before syncCache walks the playlist against it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.prefetch("Audio66600_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(
				ComponentName className)
		{
			// Clearing cacheBound lets the next onStart bind the cache service again.
			cacheBound = false;
			pendingWork = null;
		}
	};

	/**
	 * True for a non-null uri that differs from the last failed stream. For example, with
	 * lastBadHtml "s1", the uri "s1" gives false and the fetch is skipped, while "s2" gives true.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && ! html.equals(lastBadHtml));
	}

	/**
	 * False when the service is not bound or the name is null or empty; otherwise asks the service
	 * for the full path and checks that the file is on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * With real Shoutcast data, the title becomes the item title, a blank line and the song, such
	 * as "Station" + eol + eol + "Song". A five-line listener summary is also built, with status
	 * online when status is non-zero. Otherwise the title is the item title alone and the summary
	 * is empty. Artist, album and year are emptied either way.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;

		if (info != null && info != ShoutcastInfo.empty())
		{
			String eol = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + eol + eol + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			String strStatus = getString(
					(info.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline));
			String strCurrentListeners = getString(
					R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners);
			String strPeakListeners = getString(
					R.string.metadata_peak_listeners,
					info.peakListeners);
			String strMaxListeners = getString(
					R.string.metadata_max_listeners,
					info.maxListeners);
			String strBitrate = getString(
					R.string.metadata_bitrate,
					info.bitrate);

			shoutcastText = strStatus + eol +
					strCurrentListeners + eol +
					strPeakListeners + eol +
					strMaxListeners + eol +
					strBitrate;
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task fields at once, then posts the dialog swap to the handler: the progress
	 * dialog is removed, the fields are filled, the scroll offset is reset and the details dialog
	 * is shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(TRACK_INFO_ACTIVITY_INDICATOR);

					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		} // If we aren't destroyed...
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio66600_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adGate.isAllowed(this, "none");
	}

	/**
	 * A background of -1 keeps the current color; the foreground goes on to applyColorTheme, where
	 * -1 means take the text color from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int background, int foreground)
	{
		if (background != -1)
		{
			backgroundColor = background;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(backgroundColor);
		}

		applyColorTheme(foreground);
	}

	/**
	 * Builds the long-press menu for one row and does nothing when the list is missing or the
	 * index is out of range.
	 */
	@Override
	public final void onCreateItemContextMenu(
			ContextMenu menu, int index)
	{
		if (playlist == null)
			return;

		if (! playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			menu.add(TRACK_INFO_GROUP_ID,
					index, 0, R.string.audio_context_menu_track_info);

			// Cache entries follow the item's copy: play or delete it, cancel it while it
			// downloads, otherwise stream or download it.
			if (cacheService != null && item.isDownloadable() && ! item.type.isLiveStream())
			{
				CacheItem cacheItem = cacheService.getItem(item.uri);

				if (cacheItem.downloaded)
				{
					menu.add(PLAY_GROUP_ID, index, 0, R.string.audio_context_menu_play);
					menu.add(DELETE_FROM_DEVICE_GROUP_ID, index, 0, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(STREAM_GROUP_ID, index, 0, R.string.audio_context_menu_play_stream);
					menu.add(REMOVE_FROM_CACHE_GROUP_ID, index, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					menu.add(STREAM_GROUP_ID, index, 0, R.string.audio_context_menu_play_stream);
					menu.add(PLAY_NOW_GROUP_ID, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(DOWNLOAD_GROUP_ID, index, 0, R.string.audio_context_menu_download);
				}

				// Pause and stop are offered only for the row that is the current track of the
				// list the service is playing; pause appears only while it is actually playing.
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					if (audioService.isPlaying())
						menu.add(PAUSE_GROUP_ID, index, 0, R.string.audio_context_menu_pause);
					menu.add(STOP_GROUP_ID, index, 0, R.string.audio_context_menu_stop);
				}

				menu.add(RESET_PLAYBACK_SETTINGS_GROUP_ID, index, 0, R.string.audio_context_menu_rewind);
			}
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a phone radio as well as the flag; notification, alarm and
		// share depend only on their flags.
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(RINGTONE_GROUP_ID,
					index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
		{
			menu.add(NOTIFICATION_GROUP_ID,
					index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			menu.add(ALARM_GROUP_ID,
					index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(SHARE_GROUP_ID,
					index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// A negative index means no row, so nothing is played.
		if (index < 0)
			return;

		playTrack(index);

		// The event name and title are looked up but not used.

		getEventName();
		getString(R.string.Audio66600_activity_title);
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view cannot be found, so the title survives into
		// saved state.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);

		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	/**
	 * Works out the tint colors and applies them. With -1 the primary color comes from the toolbar
	 * theme's text color, or stays as it was if the theme has no toolbar attribute. Otherwise the
	 * given value is used. The secondary color starts equal to the primary and is replaced by the
	 * theme's secondary text color when a toolbar theme exists. Buttons, title and times take the
	 * primary color; the shuffle and repeat indicators take the secondary one.
	 */
	private void applyColorTheme(int themeId)
	{
		if (themeId == -1)
		{
			int toolbarThemeId = (ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme));

			if (toolbarThemeId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			primaryColor = themeId;
		}

		secondaryColor = primaryColor;

		int toolbarThemeId = (ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme));

		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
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

		AdManager.loadContentAd(
				this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
	 * for anything else. Callers must map RINGTONE_TYPE and its siblings to these values first.
	 */
	private String getSoundTypeName(int type)
	{
		int id;

		switch (type)
		{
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
			throw new IllegalArgumentException(
					"Invalid type: " + type);
		}

		return getString(id);
	}

	private static boolean isExternalStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it reports true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.M)
		{
			canWrite = Settings.System
					.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Second step of setting a sound. The type and row are stored first so a later callback can
	 * finish the job. If storage-write permission is already granted, the sound is set at once and
	 * the pending values are cleared. Otherwise a rationale dialog is shown when the platform
	 * suggests one, or permission is requested directly. The sound type doubles as the request
	 * code, which onRequestPermissionsResult switches on.
	 */
	private void requestRingtonePermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		String permission = Manifest.permission
				.WRITE_EXTERNAL_STORAGE;
		int checked = ContextCompat.checkSelfPermission(this,
				permission);

		if ((checked != PackageManager.PERMISSION_GRANTED))
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener;

				listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							String permission = Manifest.permission
									.WRITE_EXTERNAL_STORAGE;
							// Uses the stored type as the request code, because the dialog
							// callback has no other record of which sound was asked for.
							ActivityCompat.requestPermissions(Audio66600.this,
									new String[] { permission },
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { permission }, type);
			}
		}
		else
		{
			// Maps this class's codes 1, 2 and 3 to the RingtoneManager types that setAsSound
			// expects.
			switch (type)
			{
			case RINGTONE_TYPE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_TYPE:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_TYPE:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Assumes a phone radio when no TelephonyManager is available, and otherwise reports whether
	 * the phone type is anything other than none.
	 */
	private boolean hasTelephony()
	{
		boolean telephony = true;

		TelephonyManager tm;
		tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (tm != null)
			telephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

		return telephony;
	}

	/**
	 * First step when the app may not write system settings. After the user agrees, the system
	 * screen opens; its result comes back through onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS, which rechecks and goes on to requestRingtonePermission with
	 * the stored type and row.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener;

		listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri makes the settings screen open for this application rather
					// than as a general list.
					intent.setData(Uri.parse("package:com.brirotec.touba"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Checks in order: mounted external storage, a loaded playlist, a valid row, a non-live track,
	 * and a phone radio for ringtones. The first failure shows a toast and stops. Otherwise
	 * SetRingtoneService does the work, and its outcome comes back through SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type)
	{
		if (! isExternalStorageMounted())
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null)
		{
			int id = R.string.error_no_playlist;
			Toast.makeText(this, id, Toast.LENGTH_LONG).show();

			return;
		}

		AudioItem selectedItem = null;

		if (playlist.isValidIndex(index))
			selectedItem = playlist.getItem(index);

		if (selectedItem == null)
		{
			int id = R.string.error_could_not_get_selected_item;
			Toast.makeText(this, id, Toast.LENGTH_LONG).show();

			return;
		}

		if (selectedItem.type.isLiveStream())
		{
			String message = getString(R.string.unable_to_set_live_stream,
					getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			return;
		}

		if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

			return;
		}

		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

		setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", selectedItem);
		setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);

		startService(setRingtoneIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int result, Intent data)
	{
		switch (requestCode)
		{
		// On return from the settings screen the grant is read again; if it was given and a
		// request is pending, the flow goes on to the storage-permission step, otherwise the
		// pending request is dropped.
		case REQUEST_CODE_WRITE_SETTINGS:
			boolean canWrite = canWriteSettings();

			if (canWrite)
			{
				if (pendingPermissionType != -1 &&
						pendingPermissionIndex != -1) {
					requestRingtonePermission(pendingPermissionType,
							pendingPermissionIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int viewId = view.getId();

		// Play hands the whole playlist to the service, then sends its play action with the list's
		// current index, or 0 with no list.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				AudioService svc = audioService;

				Intent intent = new Intent(svc.getPlayAction(),
						null, this, svc.getClass());

				intent.putExtra(
						"com.brirotec.touba.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra(
						"com.brirotec.touba.extra.PLAYER_TYPE",
						0);

				startService(intent);

				// The event name and title are looked up but not used.

				getEventName();
				getString(R.string.Audio66600_activity_title);
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());

				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// Prev and next go to the service only when it is playing this list. Otherwise they
			// move this list's own cursor and redraw the rows, so the next play starts from the
			// new position.
			if (isPlayingPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());

				startService(prevIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					int id = R.string.error_no_playlist;
					Toast.makeText(this, id, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());

				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					int id = R.string.error_no_playlist;
					Toast.makeText(this, id, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle flips between its two modes; repeat steps OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF. Each change is stored and confirmed with a toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			String toastText = null;

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
			}

			setShuffleMode(mode, toastText);
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			String toastText = null;

			switch (mode)
			{
			case OFF:
				mode = Playlist.RepeatMode.ONE_TRACK;
				toastText = getString(R.string.repeating_current_song);
				break;
			case ONE_TRACK:
				mode = Playlist.RepeatMode.ALL_TRACKS;
				toastText = getString(R.string.repeating_all_songs);
				break;
			case ALL_TRACKS:
				mode = Playlist.RepeatMode.OFF;
				toastText = getString(R.string.repeat_is_off);
				break;
			default:
				return;
			}

			setRepeatMode(mode, toastText);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the playlist index set when the menu was built; -1 marks an entry this
		// screen did not add.
		int index = menuItem.getItemId();

		if (index == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
		case TRACK_INFO_GROUP_ID:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);

				if (item != null)
				{
					// Only records the item and shows the progress dialog; onPrepareDialog for
					// that dialog starts the actual fetch.
					pendingTrackItem = item;
					showDialog(TRACK_INFO_ACTIVITY_INDICATOR);
				}
			}

			break;
		case RINGTONE_GROUP_ID:
			if (ringtoneAllowed)
			{
				// When settings can already be written, the flow skips to the storage-permission
				// step; otherwise it detours through the settings screen first.
				if (canWriteSettings())
					requestRingtonePermission(RINGTONE_TYPE, index);
				else
					requestWriteSettingsPermission(RINGTONE_TYPE, index);
			}

			break;
		case NOTIFICATION_GROUP_ID:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(NOTIFICATION_SOUND_TYPE, index);
				else
					requestWriteSettingsPermission(NOTIFICATION_SOUND_TYPE, index);
			}

			break;
		case ALARM_GROUP_ID:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(ALARM_SOUND_TYPE, index);
				else
					requestWriteSettingsPermission(ALARM_SOUND_TYPE, index);
			}

			break;
		case SHARE_GROUP_ID:
			if (! shareAllowed)
				break;

			Intent shareIntent = null;

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);

				if (item != null)
				{
					String message = getListeningText(item);

					// The station-name text is used only when the formatted listening text comes
					// out empty.
					if (message.length() == 0)
					{
						message = getString(R.string.listening_to,
								StationNames.getName(this, focusedIndex));
					}

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				}
				else
				{
					int id = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, id, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				int id = R.string.error_no_playlist;
				Toast.makeText(this, id, Toast.LENGTH_LONG).show();
			}

			if (shareIntent != null)
				startActivity(shareIntent);

			break;

		// Download-then-play. A PendingIntent is built for the service's PLAY action with this
		// row, the player type, the playlist id, the manager prefix and the title. A second
		// PendingIntent asks the playlist manager to reload this list. Both go with the download
		// request, through the bound cache service or through a start intent that carries the
		// autoplay extras.
		case PLAY_NOW_GROUP_ID:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);

				if (item != null && item.isDownloadable() && ! item.type.isLiveStream())
				{
					int flags = 0;
					// Each PendingIntent gets a fresh request code from IdGenerator, so it is not
					// matched with an earlier one built from an equal intent.
					int requestCode = IdGenerator.next();

					Playlist playlist1 = playlist;
					String title = item.title;

					Intent activityIntent = new Intent(
							"com.brirotec.touba.audio.action.PLAY",
							null, this,
							AudioService.class);

					activityIntent.putExtra(
							"com.brirotec.touba.extra.TRACK_INDEX", index);
					activityIntent.putExtra(
							"com.brirotec.touba.extra.PLAYER_TYPE", 0);

					if (playlist1 != null)
					{
						activityIntent.putExtra(
								"com.brirotec.touba.extra.PLAYLIST_ID", playlist1.id);
					}

					String playlistManagerPrefix =
							Audio66600_PlaylistManager.getPrefix();

					activityIntent.putExtra(
							"com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
							playlistManagerPrefix);

					if (title != null && title.isEmpty() == false)
						activityIntent.putExtra("com.brirotec.touba.extra.TITLE", title);

					Intent playlistLoadIntent = Audio66600_PlaylistManager.createLoadIntent(
							this, PLAYLIST_FILENAME);
					int playlistLoadRequestCode = IdGenerator.next();

					PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
							playlistLoadRequestCode, playlistLoadIntent, flags);

					activityIntent.putExtra(
							"com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
							playlistLoadPendingIntent);

					PendingIntent activityPendingIntent = PendingIntent.getService(this,
							requestCode, activityIntent, flags);

					if (activityPendingIntent != null)
					{
						String fromUri = item.uri;

						if (cacheService != null)
						{
							cacheService.download(fromUri, false, true,
									activityPendingIntent);
						}
						else
						{
							Intent intent = new Intent(
									"com.brirotec.touba.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.brirotec.touba.extra.FROM_URI", fromUri);
							intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
							intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT",
									activityPendingIntent);

							startService(intent);
						}

						// The event name and title are looked up but not used.

						getEventName();
						getString(R.string.Audio66600_activity_title);
					}
					else
					{
						Toast.makeText(
								Audio66600.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				} // If we have an item...
			} // If we have a playlist...

			break;

		case DOWNLOAD_GROUP_ID:
			if (playlist != null)
			{
				AudioItem selectedTrackItem =
						playlist.getItem(index);

				if (selectedTrackItem != null && selectedTrackItem.isDownloadable() &&
						! selectedTrackItem.type.isLiveStream())
				{
					// A bound cache service takes the request directly; otherwise a DOWNLOAD start
					// intent with autoplay off is sent.
					if (cacheService != null)
					{
						cacheService.downloadFile(
								selectedTrackItem.uri);
					}
					else
					{
						Intent intent = new Intent(
								"com.brirotec.touba.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.brirotec.touba.extra.FROM_URI", selectedTrackItem.uri);
						intent.putExtra(
								"com.brirotec.touba.extra.AUTOPLAY", false);

						startService(intent);
					}
				} // If we have a selected track...
			} // If we have a playlist...

			break;

		case REMOVE_FROM_CACHE_GROUP_ID:
			// Cancelling needs the bound cache service; unlike download and delete, there is no
			// start-intent fallback.
			if (playlist != null && cacheService != null)
			{
				AudioItem selectedTrackItem = playlist.getItem(index);

				if (selectedTrackItem != null)
				{
					cacheService.cancelDownload(selectedTrackItem.uri);
				}
			}

			break;

		case DELETE_FROM_DEVICE_GROUP_ID:
			if (playlist != null)
			{
				AudioItem selectedTrackItem = playlist.getItem(index);

				if (selectedTrackItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(selectedTrackItem.uri);
					}
					else
					{
						Intent intent = new Intent(
								"com.brirotec.touba.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedTrackItem.uri);
						startService(intent);
					}
				} // If we have a selected track...
			} // If we have a playlist...

			break;

		case PLAY_GROUP_ID:
		case STREAM_GROUP_ID:
			playTrack(index);

			// The event name and title are looked up but not used.

			getEventName();
			getString(R.string.Audio66600_activity_title);

			break;

		case PAUSE_GROUP_ID:
			Playlist playlist1 = playlist;

			if (audioService != null && playlist1 != null)
			{
				// Pause and stop act only when this row is the current track of the playlist the
				// service holds; for any other row the entry does nothing.
				boolean isCurrentTrack = (
						playlist1.isSamePlaylist(audioService.getPlaylist()) && playlist1.isCurrentIndex(index));

				if (isCurrentTrack)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());

					startService(pauseIntent);
				}
			}

			break;

		case STOP_GROUP_ID:
			playlist1 = playlist;

			if (audioService != null && playlist1 != null)
			{
				boolean isCurrentTrack = (
						playlist1.isSamePlaylist(audioService.getPlaylist()) && playlist1.isCurrentIndex(index));

				if (isCurrentTrack)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(stopIntent);
				}
			}

			break;

		// Rewinds a track. For the current track the player seeks to 0 and the stored progress is
		// cleared. For any other track only the cache's stored progress is cleared, and only when
		// the cache service is bound. The rows are redrawn when something changed.
		case RESET_PLAYBACK_SETTINGS_GROUP_ID:
			playlist1 = playlist;
			boolean playlistChanged = false;

			if (audioService != null && playlist1 != null)
			{
				boolean isCurrentTrack = (
						playlist1.isSamePlaylist(audioService.getPlaylist()) && playlist1.isCurrentIndex(index));

				if (isCurrentTrack)
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					// Reset the current position.

					audioService.seekTo(0);

					if (cacheService != null)
					{
						cacheService.setProgress(playlist1.getUri(index), 0);
					}

					playlistChanged = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist1.getUri(index), 0);

					playlistChanged = true;
				}

				if (playlistChanged)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}

			break;

		default:
			return super.onContextItemSelected(menuItem);
		} // switch group id

		return true;
	}

	/**
	 * Sets up the screen in this order: inflate the controls, wire the buttons, set up the list,
	 * restore saved state, read the autoplay request, choose how to get a playlist, then set up
	 * volume keys, ads, rotation and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio66600_activity_title);

		boolean trackInfoWasShowing = false;

		// The control bar comes from a stub, so the buttons can be found only after it is inflated
		// here; if inflation gives nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);

			View view = stub.inflate();

			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);

		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton) findViewById(R.id.next);

		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeat != null)
			repeat.setOnClickListener(this);

		// Configure recycler view.

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoWasShowing = showingTrackInfo;
			// Keys must match those written in onSaveInstanceState; a saved pending track means a
			// details fetch was under way.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
				trackInfoWasShowing = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null && savedInstanceState == null)
		{
			// The autoplay extra is read only on a fresh start, not on recreation with saved state.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not loading, an expandable list is loaded from the saved file. It
		// may be up to a day old, or the max age is 0 when the details dialog was open. A
		// non-expandable list is built at once from the resource arrays and shown. When the
		// manager is already loading, its result comes later through PlaylistManagerReceiver.
		if (Audio66600_PlaylistManager.isLoading(this) == false)
		{
			int typesId = R.array.Audio66600_track_types;
			int filesId = R.array.Audio66600_track_files;

			playlistExpandable = Playlist.isExpandable(this, typesId, filesId);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				boolean checkSaveTime = true;

				if (showingTrackInfo || trackInfoWasShowing)
					checkSaveTime = false;

				long maxAgeMilliSecs = (checkSaveTime ? ONE_DAY : 0);

				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = FOLDER;

				int titlesId = R.array.Audio66600_track_titles;
				int descriptionsId = R.array.Audio66600_track_descriptions;

				Playlist.PlaylistExpander builder1 = builder.fromResources(this,
						filesId, titlesId, descriptionsId, typesId);

				builder1.source = Playlist.PlaylistSource.AUTOMATIC;

				builder1.shuffleMode = getShuffleMode();
				builder1.repeatMode = getRepeatMode();
				builder1.playlistId = this.getClass().getName();

				playlist = builder1.build();

				refreshPlaylistView();
			} // If the playlist can't be expanded...
		} // If no playlist was saved...
		else
		{
			if (savedInstanceState == null)
			{
				int typesId = R.array.Audio66600_track_types;
				int filesId = R.array.Audio66600_track_files;

				playlistExpandable = Playlist.isExpandable(this, typesId, filesId);

				needRefreshAction = playlistExpandable;
			}

			// An expansion still running from before recreation gets its spinner back.
			if (Audio66600_PlaylistManager.isExpanding(this))
				toggleRefreshAnimation();
		} // If a saved playlist exists...

		// Keep the volume control keys for music

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show advertisements

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Save the current screen orientation.

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// The rotation is recorded only when a default display is available; otherwise it stays
		// -1.
		if (display != null)
			rotation = display.getRotation();

		applyColorTheme(-1);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog discards them, so
	 * changing content belongs in onPrepareDialog. Closing the details dialog by OK or cancel
	 * clears showingTrackInfo. Cancelling the progress dialog stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			int titleId = R.string.track_info_dialog_title;
			DialogInterface.OnClickListener listener;
			DialogInterface.OnCancelListener cancelListener;

			listener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton)
				{
					showingTrackInfo = false;
				}
			};

			cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			};

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(titleId)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, listener)
					.setOnCancelListener(cancelListener).create();

			break;
		case TRACK_INFO_ACTIVITY_INDICATOR:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			DialogInterface.OnCancelListener cancelListener1 = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// The dialog is removed here only when a task exists; otherwise the cancel has
					// no further effect.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;

						Audio66600.this.removeDialog(TRACK_INFO_ACTIVITY_INDICATOR);
					}
				}
			};

			progressDialog.setOnCancelListener(cancelListener1);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Keeps share as a permanent action when allowed and keeps refresh only for expandable lists.
	 * If a spinner was asked for before the menu existed, as recorded in progressActive, it is
	 * started now that the item can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item;
		int buttonFlags = MenuItem.SHOW_AS_ACTION_ALWAYS;

		if (shareActionAllowed)
		{
			item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(buttonFlags);

				if (item != null)
				{
					item.setShowAsAction(buttonFlags);
					item.setIcon(R.drawable.ic_share_black_24dp);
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

			if (progressActive)
			{
				toggleRefreshAnimation();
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
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share text comes from the service's now-playing text when it has a track, with a remote uri
	 * appended. Otherwise it comes from this list's current item, and failing both from the
	 * station name. For example, now-playing "Radio X" with remote uri "u" gives the listening_to
	 * text for "Radio X" followed by " u".
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == R.id.share)
		{
			String sharingText = "";

			if (audioService != null && audioService.hasTrack())
			{
				String streamName = audioService.getNowPlayingText();

				if (streamName != null && streamName.length() > 0 &&
						streamName.equals(getString(R.string.no_track)) == false)
				{
					sharingText = getString(R.string.listening_to, streamName);
				}

				AudioItem item1 = audioService.getCurrentItem();

				if (item1 != null && item1.isRemote())
				{
					if (sharingText.length() > 0)
						sharingText += " ";

					sharingText += item1.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem item1 = playlist.getCurrentItem();
				sharingText = getListeningText(item1);
			}

			if (sharingText.length() == 0)
			{
				sharingText = getString(R.string.listening_to,
						StationNames.getName(this, focusedIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);

			startActivity(shareIntent);

			return true;
		}
		else if (itemId == R.id.goto_current_track)
		{
			int id = R.string.no_current_track;
			Toast.makeText(this, id, Toast.LENGTH_LONG).show();

			return true;
		}
		else if (item.getItemId() == R.id.shuffle_mode_off)
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

			setShuffleMode(mode, null);
		}
		else if (item.getItemId() == R.id.shuffle_mode_on)
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

			setShuffleMode(mode, null);
		}
		else if (item.getItemId() == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

				setRepeatMode(mode, null);

				return true;
			}
		}
		else if (item.getItemId() == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

				setRepeatMode(mode, null);

				return true;
			}
		}
		else if (item.getItemId() == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

				setRepeatMode(mode, null);

				return true;
			}
		}
		else if (itemId == R.id.refresh)
		{
			// The scroll position is saved first so restoreListPosition can return the list there
			// once the expanded playlist arrives.
			saveListPosition();
			expandPlaylist();

			// The event name and title are looked up but not used.

			getEventName();
			getString(R.string.Audio66600_activity_title);

			return true;
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(stopIntent);
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retaining = false;
	}

	/**
	 * Runs before every display of a managed dialog. For the details dialog, each section's
	 * heading, rule and text are shown only when that field is non-empty. The saved scroll offset
	 * is applied in a posted runnable, after the view has been laid out.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo == false)
				break;

			if (trackInfoView == null)
				break;

			TextView textView;
			String text;

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (textView != null)
			{
				text = trackInfoTitle;

				if (text == null || text.length() == 0)
				{
					text = this.getString(R.string.track_has_no_title);
				}

				textView.setText(text);
			}

			View artistHeading =
					trackInfoView.findViewById(R.id.artist_heading);
			View artistLine =
					trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);

				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);

				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			View albumHeading =
					trackInfoView.findViewById(R.id.album_heading);
			View albumLine =
					trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);

				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);

				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			View yearHeading =
					trackInfoView.findViewById(R.id.year_heading);
			View yearLine =
					trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);

				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);

				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			View shoutcastHeading =
					trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine =
					trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);

				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);

				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			View heading =
					trackInfoView.findViewById(R.id.description_heading);
			View line =
					trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);

				if (line != null)
					line.setVisibility(View.VISIBLE);

				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null)
					{
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			break;
		case TRACK_INFO_ACTIVITY_INDICATOR:
			final AudioItem trackItem = pendingTrackItem;

			// With nothing to fetch, which can happen after a recreation that did not keep the
			// item, the progress dialog is removed from a posted runnable instead of during its
			// own preparation.
			if (trackItem == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public final void run()
						{
							removeDialog(TRACK_INFO_ACTIVITY_INDICATOR);
						}
					});
				}

				break;
			}

			boolean isNewLink = true;
			String uriString = trackItem.uri;

			// For a live stream whose uri matches the last failed request, an empty info result is
			// shown at once instead of asking the server again.
			if (trackItem.type.isLiveStream())
			{
				if (isNewHtml(uriString) == false)
					isNewLink = false;
			}

			pendingTrackItem = trackItem;

			if (trackItem.type.isLiveStream())
			{
				if (isNewLink == false)
				{
					showTrackInfo(trackItem, ShoutcastInfo.empty());
					return;
				}

				// Shoutcast results go to showTrackInfo. A failure with code -1 or -3 only records
				// the uri; the progress dialog stays until the user cancels it.
				MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
					@Override
					public final void onShoutcastInfo(ShoutcastInfo info)
					{
						showTrackInfo(trackItem, info);
					}

					@Override
					public final void onError(String html, int responseCode)
					{
						// Only these two codes record the stream; other failures are asked again.
						if (responseCode == -3 || responseCode == -1)
							lastBadHtml = html;
					}
				};

				MetadataFetchTask task = new MetadataFetchTask(listener);
				trackInfoTask = task;

				task.execute(uriString);
			}
			else
			{
				// Tag results reset the fields from the playlist item. A non-empty tag title
				// replaces the item title; album, artist and year are taken as given, even when
				// null.
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfo(final String title, final String album,
							final String artist, final String year)
					{
						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(TRACK_INFO_ACTIVITY_INDICATOR);

									fillTrackInfo(trackItem, null);

									if (title != null && title.length() > 0)
										trackInfoTitle = title;

									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoScrollY = 0;

									showingTrackInfo = true;

									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};

				// An asset is opened from the playlist folder when one is set. For example folder
				// "Audio66600/playlist_5" and uri "a.mp3" give "Audio66600/playlist_5/a.mp3". With
				// no playlist loaded yet the uri is opened as it is.
				if (trackItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;

					try
					{
						String asset = trackItem.uri;
						String folder = (this.playlist != null ? this.playlist.folder : null);

						if (folder != null && "".equals(folder) == false)
							asset = folder + "/" + asset;

						AssetFileDescriptor afd = getAssets().openFd(asset);
						task.execute(afd);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									removeDialog(TRACK_INFO_ACTIVITY_INDICATOR);

									fillTrackInfo(trackItem, null);
									trackInfoScrollY = 0;

									showingTrackInfo = true;

									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}

						return;
					}
				} // If the track is an asset...
				else // The track is a stream
				{
					// Any track that is neither live nor an asset is read as a stream uri by
					// StreamInfoTask.
					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;

					task.execute(uriString);
				} // If the track is a stream...
			} // If the track is not a Shoutcast station...
		} // Handle the dialog.
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens; any repeat mode other than one track or all tracks counts as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		MenuItem menuItem;
		SubMenu subMenu;

		if (shuffleModeItem != null && (subMenu = shuffleModeItem.getSubMenu()) != null)
		{
			int id;
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				id = R.id.shuffle_mode_off;
			else
				id = R.id.shuffle_mode_on;

			menuItem = subMenu.findItem(id);

			if (menuItem != null)
				menuItem.setChecked(true);
		}

		shuffleModeItem = menu.findItem(R.id.repeat_mode);

		if (shuffleModeItem != null)
		{
			subMenu = shuffleModeItem.getSubMenu();

			if (subMenu != null)
			{
				int id;

				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				menuItem = subMenu.findItem(id);

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type given by requestRingtonePermission. On a grant, the row
	 * stored beforehand is set as that sound. The pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String ignorablePermissions[], int ignorableResults[])
	{
		switch (requestCode)
		{
		case RINGTONE_TYPE:
			if (ignorableResults.length > 0 && ignorableResults[0] ==
					PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		case NOTIFICATION_SOUND_TYPE:
			if (ignorableResults.length > 0 && ignorableResults[0] ==
					PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		case ALARM_SOUND_TYPE:
			if (ignorableResults.length > 0 && ignorableResults[0] ==
					PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, ignorablePermissions, ignorableResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		// Only expandable lists are refreshed on return. An EXPANDED status expands again, and
		// SAVED reloads with a one-day max age, the same value as ONE_DAY.
		super.onRestart();

		if (playlistExpandable == false)
			return;

		AdManager.refresh();

		PlaylistStatus playlistStatus = Audio66600_PlaylistManager.readStatus(this);

		if (playlistStatus == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (playlistStatus == PlaylistStatus.SAVED)
		{
			loadPlaylist(24L * 60L * 60L * 1000L);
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
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the sentence wrapped by the listening_to resource. Title "Song" with artist "A" and
	 * year "1999" gives "Song (A, 1999)". A remote item gets a space and its uri appended. With no
	 * title the uri alone is used, and a null item gives an empty name. The result therefore
	 * always goes through the resource format.
	 */
	private String getListeningText(AudioItem item)
	{
		String sharingText = "";

		if (item != null)
		{
			String streamName = item.title;

			if (streamName != null && streamName.length() > 0)
			{
				final String streamArtist = item.artist;
				final String streamAlbum = item.album;
				final String streamYear = item.year;

				boolean haveArtist =
						(streamArtist != null && streamArtist.length() > 0);
				boolean haveAlbum =
						(streamAlbum != null && streamAlbum.length() > 0);
				boolean haveYear =
						(streamYear != null && streamYear.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					streamName += " (";

					if (haveArtist)
					{
						streamName += streamArtist;

						if (haveAlbum)
						{
							streamName += ", " + streamAlbum;
						}

						if (haveYear)
						{
							streamName += ", " + streamYear;
						}
					}
					else if (haveAlbum)
					{
						streamName += streamAlbum;

						if (haveYear)
						{
							streamName += ", " + streamYear;
						}
					}
					else if (haveYear)
					{
						streamName += streamYear;
					}

					streamName += ")";
				}

				if (item.isRemote())
				{
					String url = item.uri;

					if (streamName.length() > 0)
						streamName += " ";

					streamName += url;
				}

				sharingText = streamName;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				sharingText = item.uri;
			}
		}

		return getString(R.string.listening_to, sharingText);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with its START action unless a bind is done or pending, binds the cache
	 * service when it is not bound, and registers each receiver that is not already registered.
	 * Controls are refreshed last so they show the state at hand before any broadcast arrives.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && bindPending == false)
		{
			bindPending = true;

			Class<?> cls = AudioService.class;
			Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, cls);

			intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheBound == false)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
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
			IntentFilter filter;

			filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.brirotec.touba.Audio66600.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brirotec.touba.Audio66600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brirotec.touba.Audio66600.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brirotec.touba.Audio66600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brirotec.touba.Audio66600.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves an expandable list unless the manager is already saving; savePlaylist hands it the
		// current playlist.
		if (playlistExpandable &&
				Audio66600_PlaylistManager.isSaving(this) == false)
		{
			savePlaylist();
		}

		// The cache pass is cancelled before unbinding, because it reads the bound services and
		// the playlist from its background thread.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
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

		// Cached views are dropped so later calls look them up again; the refresh spinner is
		// removed along with them.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL. Enum valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant. The getter's fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getPreferences2();

		if (preferences != null)
		{
			String modeString = Playlist.ShuffleMode.SEQUENTIAL.name();
			modeString = preferences.getString("PLAYLIST_MODE", modeString);

			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getPreferences2();

		if (preferences != null)
		{
			String modeString = Playlist.RepeatMode.OFF.name();
			modeString = preferences.getString("REPEAT_MODE", modeString);

			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		return mode;
	}

	/**
	 * The stored preference wins; otherwise the mode comes from the list, then from the service,
	 * and finally defaults to OFF. getShuffleMode follows the same order with SEQUENTIAL as its
	 * default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatModePref();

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

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleModePref();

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
	 * True only when the service is bound, a list is loaded, and the service's list counts as the
	 * same playlist as this one.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playingTrack = false;

		if (audioService != null && playlist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			playingTrack = playlist.isSamePlaylist(svcPlaylist);
		}

		return playingTrack;
	}

	/**
	 * Exactly one of play or pause is visible: pause only while audio is playing from this
	 * screen's list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean audioPlaying)
	{
		boolean isCurrent = (audioPlaying && isPlayingPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			int visibility = View.GONE;

			if (isCurrent == false)
				visibility = View.VISIBLE;

			playButton.setVisibility(visibility);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			int visibility = View.VISIBLE;

			if (isCurrent == false)
				visibility = View.GONE;

			pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * Applies the mode to the service and the list, updates the indicator, and commits the
	 * preference synchronously so the next getRepeatMode reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		AudioService svc = audioService;

		if (svc != null)
			svc.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPreferences2();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Sequential and unknown modes reset the icon and use the dim secondary tint; shuffle keeps
	 * the current icon and uses the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleView;
		shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
		{
			Drawable d;
			int color;

			switch (mode)
			{
			case SEQUENTIAL:
				d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				shuffleView.setImageDrawable(d);
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				shuffleView.setImageDrawable(d);
				color = secondaryColor;
				break;
			}

			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			Drawable d;
			int color;

			switch (mode)
			{
			case OFF:
				d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(d);
				color = secondaryColor;
				break;
			case ONE_TRACK:
				d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
				imageView.setImageDrawable(d);
				color = primaryColor;
				break;
			case ALL_TRACKS:
				d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(d);
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
				imageView.setImageDrawable(d);
				color = secondaryColor;
				break;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the activity's own
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPreferences2()
	{
		String filename = "com.brirotec.touba.AudioActivity";
		return this.getSharedPreferences(filename, MODE_PRIVATE);
	}

	/**
	 * Gives one listener to both buttons; callers tell them apart by the which argument.
	 * Dismissing the dialog runs the cancel listener instead.
	 */
	private void showConfirmDialog(
			String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		int okId = android.R.string.ok;
		int cancelId = android.R.string.cancel;

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(okId, listener)
				.setNegativeButton(cancelId, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void startTimeBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	private void resetPosition()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	// Keeps the service's playlist and its current track in step with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist current = audioService.getPlaylist();

		if (current != null)
		{
			// When the service's list does not match, but is the same playlist as the new one, the
			// service's current track is located in the new list, by item first and then by uri.
			// That index is made current, so the rows highlight the track actually playing.
			Playlist.sync();

			if (! current.matches(playlist))
			{
				if (! current.isSamePlaylist(newPlaylist))
					return;

				int index = current.getCurrentIndex();

				if (index == -1 || ! AudioItem.areSame(current.getItem(index),
						audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();

					if (item != null)
					{
						index = newPlaylist.indexOf(item);

						if (index == -1)
							index = newPlaylist.indexOfUri(item.uri);
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The new list takes on the service's playback state before it replaces the service's
			// list. If the service held a different playlist, the method has already returned
			// without replacing anything.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's list, so another
			// list's playback leaves these controls alone.
			if (isPlayingPlaylist() == false)
				return;

			if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra(
						"com.brirotec.touba.extra.STATE");
				intent.getIntExtra(
						"com.brirotec.touba.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; otherwise valueOf throws.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(
								stateString);

				switch (state)
				{
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				case Stopped:
					resetPosition();
					updatePlayPauseButtons(false);
					resetTimeBlink();

					// On stop the title is cleared, unless it already shows the no-track text.
					if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false)
						setTrackTitle("");

					break;
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					resetTimeBlink();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			} // Handle a state change.

			else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates reach the screen only while a seek bar is cached; the value is
				// in the same units that TimeFormatter formats.
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
							"com.brirotec.touba.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}

			else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra(
						"com.brirotec.touba.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string. A real text is blanked while the
				// player is stopped, unless the title already shows no-track.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false)
						text = "";
				}

				setTrackTitle(text);
			}

			else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do.
			}

			else if ("com.brirotec.touba.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		} // onReceive()
	} // AudioServiceReceiver class

	/**
	 * Receives playlist-manager results. The loaded and expanded actions install the manager's
	 * current list, keep the stored modes, line the service up with it and redraw. NOT_LOADED
	 * starts an expansion. An expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean audioReferencesEqual = true;

			if ("com.brirotec.touba.Audio66600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The current playlist can be null

				if (audioService == null || (audioService.getPlaylist() != null &&
						! audioService.getPlaylist().isSamePlaylist(playlist)))
					audioReferencesEqual = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio66600_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateModeIndicators();

					// A freshly loaded list is saved straight back through the manager; an
					// expanded one is not, because the expand request already asks for a save.
					savePlaylist();

					if (audioReferencesEqual)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					// If the audio is paused, start the indicator blinking.

					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() ==
								AudioService.PlaybackState.Paused)
						{
							startTimeBlink();
						}
					}
				}
			}
			else if ("com.brirotec.touba.Audio66600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.brirotec.touba.Audio66600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || (audioService.getPlaylist() != null &&
						! audioService.getPlaylist().isSamePlaylist(playlist)))
					audioReferencesEqual = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio66600_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateModeIndicators();

					if (audioReferencesEqual)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops after an expansion result whether or not a playlist came with
				// it.
				stopRefreshAnimation();
			}
			else if ("com.brirotec.touba.Audio66600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.brirotec.touba.Audio66600.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String string = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");

				if (string != null)
				{
					PlaylistStatus type = PlaylistStatus.valueOf(string);

					switch (type)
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
	} // PlaylistManagerReceiver class

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// A broadcast without a type is reported as a ringtone.
			int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

			if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action))
				showToast(getString(R.string.sound_set, getSoundTypeName(type)));
			else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action))
				showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
		} // onReceive()
	} // SetRingtoneReceiver class

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background pass that lines each cache entry up with the files on disk and with the player. A
	 * "downloaded" mark is kept only if caching is on and the file exists. A DOWNLOADED state is
	 * promoted to the mark, or reset to NONE. With the service bound, queued items start when
	 * auto-download is on, and other tracks still marked playing or streaming become STOPPED. The
	 * current track is then marked STREAMING, PLAYING or PAUSED. The result reports whether
	 * anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio66600 activity;

		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject)
		{
			Playlist playlist = activity.playlist;
			boolean changedCacheState = false;

			if (playlist != null &&
					activity.cacheService != null)
			{
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentTrackItem = (isCurrentPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty());

					// Each iteration checks isCancelled, so a cancel from syncCache or onStop ends
					// the pass at the next row.
					for (int i = 0, n = activity.playlist.size();
							i < n && isCancelled() == false;
							i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
							continue;

						String fromUri = item.uri;
						boolean isCurrent = item.isSameAs(currentTrackItem);

						if (activity.cacheService.isCached(fromUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);

							if (cacheItem.downloaded)
							{
								if (! (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.cacheService.setDownloaded(fromUri, false);
									changedCacheState = true;
								}
							} // Marked local
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.cacheService.setDownloaded(fromUri, true);
								}
								else
								{
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}

								changedCacheState = true;
							} // Downloaded

							CacheItem.CacheState state = cacheItem.state;

							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && ! item.type.isLiveStream())
								{
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else
							if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(isCurrentPlaylist == false || isCurrent == false))
							{
								activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								changedCacheState = true;
							}
						} // fromUri is cached

						// Only the row that is the service's current track of this list goes on to
						// the playback-status step; a stopped player leaves it unchanged.
						if (isCurrentPlaylist == false || isCurrent == false)
							continue;

						CacheItem.CacheState playbackState;

						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								playbackState = CacheItem.CacheState.STREAMING;
							}
							else // Downloading
							{
								playbackState = CacheItem.CacheState.PLAYING;
							}
						}
						else if (activity.audioService.isPaused())
						{
							playbackState = CacheItem.CacheState.PAUSED;
						}
						else
						{
							continue;
						}

						activity.cacheService.setStatus(fromUri, playbackState);
						changedCacheState = true;
					}
				} // If the audio service is running...

				else // The audio service isn't running
				{
					// Without the player only the file checks run; queued downloads are not
					// started and playback marks are left as they are.
					for (int i = 0, n = activity.playlist.size();
							i < n && isCancelled() == false;
							i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item == null)
							continue;

						String fromUri = item.uri;

						if (activity.cacheService.isCached(fromUri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(fromUri);

							if (cacheItem.downloaded)
							{
								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
									continue;

								activity.cacheService.setDownloaded(fromUri, false);
							} // Marked local
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.cacheService.setDownloaded(fromUri, true);
								}
								else
								{
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							} // Downloaded

							changedCacheState = true;
						} // Cached
					} // Iterate over playlist
				} // If the audio service isn't running...
			}

			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return Boolean.valueOf(changedCacheState);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Rows are redrawn only when the pass finished uncancelled and changed something.
			boolean refreshAdapter = (isCancelled() == false &&
					((Boolean) result).booleanValue());

			if (refreshAdapter && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	} // CacheSyncTask

	/**
	 * Asks the playlist manager to expand the track resources. The manager's current playlist is
	 * first set to a fresh list carrying this screen's key, modes and id. The request names the
	 * resource arrays and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or
	 * ERROR, and the spinner starts now.
	 */
	private void expandPlaylist()
	{
		Class<?> cls = Audio66600_PlaylistManager.class;
		Intent intent = new Intent("com.brirotec.touba.Audio66600.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), cls);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = FOLDER;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;

		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = this.getClass().getName();

		Playlist playlist = builder.build();

		Audio66600_PlaylistManager.setCurrentPlaylist(playlist);

		int filesId = R.array.Audio66600_track_files;
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", filesId);

		int namesId = R.array.Audio66600_track_titles;
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", namesId);

		int descriptionsId = R.array.Audio66600_track_descriptions;
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);

		int typesId = R.array.Audio66600_track_types;
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);

		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		toggleRefreshAnimation();
	}

	/**
	 * Asks the manager for the saved list no older than maxAge milliseconds; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Class<?> cls = Audio66600_PlaylistManager.class;
		Intent intent = new Intent("com.brirotec.touba.Audio66600.PlaylistManager.action.LOAD", null, this, cls);

		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void savePlaylist()
	{
		Class<?> cls = Audio66600_PlaylistManager.class;
		Intent intent = new Intent("com.brirotec.touba.Audio66600.PlaylistManager.action.SAVE", null, this, cls);

		intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager's current playlist is set before the service starts, so the save writes this
		// screen's list.
		Audio66600_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, with -1 becoming 0, and with a list also its playback
	 * state and current index, committed synchronously.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
			return;

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		position = (position != -1 ? position : 0);

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", position);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int position = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Restarts the pass that lines the cache entries up with the files and the player.
	 */
	private void syncCache()
	{
		// Any earlier pass is cancelled so only one runs at a time; the old one stops at its next
		// isCancelled check.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);

		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its list, then restores the
	 * scroll position and starts a cache pass. A pending autoplay request starts only when the
	 * player is stopped, or paused on a different playlist, and is consumed either way. For
	 * example, track 3 requested while the player is paused on this same list is dropped without
	 * playing.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio66600);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		syncCache();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean similar = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && (similar == false)))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean similar = playlist.isSamePlaylist(
						audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				boolean paused = audioService.isPaused();

				if (stopped || (paused && (similar == false)))
					playTrack(0);

				autoPlayPending = false;
			}
		} // If we are to start playing the playlist...
	}

	private void updateControls()
	{
		// The seek bar is looked up again on each call, and nothing is done while the controls are
		// not inflated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		if (audioService != null && isPlayingPlaylist())
		{
			seekBar.setEnabled(true);
			int position = 0;

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					String text = audioService.getNowPlayingText();
					setTrackTitle(text);
				}

				position = audioService.getPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					position = 0;
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				if (duration != -1)
				{
					setTotalTime(TimeFormatter.format(duration));
				}
				else
				{
					setTotalTime("0:00");
				}

				// While playing, the progress updater is scheduled a second later and keeps
				// rescheduling itself until playback stops.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while this list is the one playing; updates made from
			// code are ignored so broadcasts do not cause seeks.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
					if (!isUser)
						return;

					if (audioService != null)
					{
						if (isPlayingPlaylist())
							audioService.seekTo(progress);

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }

			});

			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		} // If playing a song from the current playlist
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Makes the row current in the list, then takes the item from the adapter. Play goes ahead
	 * only with an item and a service: the service gets the list and a play intent for the row. If
	 * the player is not bound, a new bind is made with that intent; otherwise the controls refresh
	 * at once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			AudioService svc = audioService;

			Intent intent = new Intent(svc.getPlayAction(),
					null, this, svc.getClass());

			intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
			startService(intent);

			// The cached title view is dropped so the next title update looks it up again.
			trackTitleView = null;

			if (serviceBound == false)
			{
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		} // If there is an item to start...
	}

	/**
	 * Shuffling the local list first means that when the service holds this same list,
	 * hasSameOrder is true and it is not shuffled a second time; a separate service list is
	 * shuffled on its own. The mode is then stored and shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		Playlist p = null;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			p = audioService.getPlaylist();

		if (p != null)
		{
			boolean isSamePlaylist = false;
			p.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
					isSamePlaylist = p.hasSameOrder(playlist);

				if (isSamePlaylist == false)
					p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPreferences2();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			this.showToast(toastText);
	}

	/**
	 * Each tick flips the current-time view between visible and invisible, which makes it blink
	 * while paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = (! blinkVisible);
			}
		}
	});

	/**
	 * Stops the blinking and leaves the time visible; if the time view has not been found yet,
	 * nothing is stopped.
	 */
	private void resetTimeBlink()
	{
		if (blinker == null)
			return;

		if (timeCurrentView == null)
			return;

		blinker.stop();
		timeCurrentView.setVisibility(View.VISIBLE);
	}

	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * With the refresh item present, the spinner is put on it and progressActive is cleared.
	 * Without it, progressActive is set, so onCreateOptionsMenu starts the spinner once the menu
	 * exists.
	 */
	private void toggleRefreshAnimation()
	{
		MenuItem menuItem = refreshMenuItem;
		boolean active = true;

		if (menuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(menuItem, R.layout.refresh_progress);
			active = false;
		}

		progressActive = active;
	}

	private void stopRefreshAnimation()
	{
		MenuItem menuItem = refreshMenuItem;

		if (menuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(menuItem, null);

		progressActive = false;
	}

	/**
	 * Copies the player's position into the seek bar and the current-time text, then reschedules
	 * itself a second later while playback continues. It stops when the service is gone or the
	 * seek bar has been dropped.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();

				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
}
