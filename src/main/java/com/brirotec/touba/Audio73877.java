/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView and
 * forwards play, pause, seek, previous, next, shuffle and repeat requests to a bound AudioService
 * through start intents. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop undoes all of it. The connection callbacks reconcile the
 * activity's playlist with the service's and run any pending auto-play. Broadcasts from the
 * service, the playlist manager and the ringtone service drive the controls, the list and the
 * toasts. Row context menus fetch track info into a dialog, manage cached copies, or set a track
 * as a ringtone, notification or alarm sound once permissions allow. CacheSyncTask lines cache
 * entries up with files on disk and with the current playback state in the background.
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

public class Audio73877 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  /**
   * Bundle keys written by onSaveInstanceState and read back in onCreate. They restore the track
   * info dialog's text and scroll offset, the item whose info was being fetched, the last failing
   * stream URL, the title line, and the refresh-action and expandable-playlist flags across
   * recreation.
   */
  private static final String KEY_SHOWINGINFO = "ShowingTrackInfo",
      KEY_GETTINGTRACKINFO = "GettingTrackInfo",
      KEY_LAST7HTML = "LastBad7Html",
      KEY_TITLE = "TrackInfoTitle",
      KEY_ALBUM = "TrackInfoAlbum",
      KEY_ARTIST = "TrackInfoArtist",
      KEY_YEAR = "TrackInfoYear",
      KEY_SHOUTCAST = "TrackInfoShoutcast",
      KEY_DESCRIPTION = "TrackInfoDescription",
      KEY_SCROLLY = "TrackInfoScrollY",
      KEY_STATUSTEXT = "StatusText",
      KEY_START_PROGRESS_WHEEL = "StartProgressWhenActionReady",
      KEY_NEED_REFRESH_ACTION = "NeedRefreshAction",
      KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static boolean firstLaunch = true;

  /**
   * Static, so every instance of this screen shares one gate; shouldShowAds asks it whether ads
   * may appear.
   */
  private static AndromoActivity.AdGate adManager = new AndromoActivity.AdGate();
  /**
   * Background of the music controls bar; applyColors sets it only when it receives a primary
   * color other than -1.
   */
  private int controlsBackgroundColor;
  /**
   * Last text passed to setTrackTitle. updateControls and the broadcast handlers compare it with
   * the no_track string to decide whether to replace or clear it, and it is saved under
   * KEY_STATUSTEXT so the title line survives recreation.
   */
  private String currentTrackTitle;
  /**
   * Taken from the binder in onServiceConnected and dropped in onDestroy; almost every control
   * path checks it for null before sending intents or reading playback state.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache service's onServiceConnected and either onServiceDisconnected or the
   * unbind in onStop; onStart binds only while it is false.
   */
  private boolean cacheServiceBound;
  /**
   * Bound cache service. Menu actions call it directly when it is set and otherwise fall back to
   * start intents aimed at AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one sync pass is kept: syncCache cancels the previous task before starting another,
   * and onStop cancels and drops it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied after
   * layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Text sections of the track info dialog, filled by fillShoutcastInfo or the track info
   * callbacks and read by onPrepareDialog; a null or empty field hides its heading, divider line
   * and text.
   */
  String trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoTitle, trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up. When it comes back non-null
   * from the saved state, onCreate treats the track info dialog as being restored.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy,
   * and cleared when a result or an open failure arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Stream URL whose metadata request failed with error code -3 or -1; isDifferentFromLastHtml
   * then skips the network fetch for that URL. volatile makes a write from the task callback
   * visible to other threads.
   */
  volatile String lastBadHtml;
  /**
   * playlistExpandable marks a playlist built by the playlist manager from resource arrays, which
   * turns on the refresh action, the save in onStop and the reload in onRestart. autoPlayPending
   * asks for track 0 to play once service and playlist are both ready. retainingInstance is set
   * when a non-configuration instance is retained and cleared in onPause.
   */
  private boolean  playlistExpandable, autoPlayPending, retainingInstance;
  /**
   * Refresh action from the options menu; it stays null until onCreateOptionsMenu runs, or when
   * the menu drops the item.
   */
  private MenuItem refreshMenuItem;
  /**
   * startProgressWhenReady remembers a spinner request made before the refresh item existed so
   * onCreateOptionsMenu can honour it; needRefreshAction decides whether that item is kept.
   */
  private boolean  startProgressWhenReady, needRefreshAction;
  /**
   * True while the track info dialog is on screen; the dialog's OK and cancel handlers reset it,
   * and it is saved under KEY_SHOWINGINFO.
   */
  boolean showingTrackInfo;
  /**
   * Playlist the screen lists. It can be replaced by the service's instance when both describe the
   * same playlist, and by the manager's result on the loaded and expanded broadcasts.
   */
  private Playlist playlist;

  private PlaybackTimer pendingTask;
  private ImageButton playButton, pauseButton;

  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView, trackTitleView;
  /**
   * Stays -1 here; it is passed only to StationNames.getName as the fallback text when sharing.
   */
  int trackIndex = -1;
  /**
   * Menu group (1 ringtone, 2 notification, 3 alarm) and row kept across a permission prompt so
   * the request can resume; -1 in either means nothing is pending.
   */
  private int pendingPermissionType = -1, pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the previous one instead
   * of building a new toast.
   */
  private Toast toast = null;
  /**
   * Starting tints only; applyThemeColors, called at the end of onCreate, replaces both from the
   * toolbar theme.
   */
  private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
  /**
   * bindingInProgress stops onStart and playTrack from binding again while a bind is pending;
   * onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false, bindingInProgress = false;
  /**
   * Switches for the row menu entries and the share action; each is checked again when its menu
   * entry is handled.
   */
  private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true, shareOptionEnabled = true;

  /**
   * Visibility the next blink tick will apply to the current time view.
   */
  private boolean titleBlinkVisible = false;

  /**
   * Created with the activity on the main thread, so runnables posted to it run on the UI thread;
   * task callbacks use it to touch dialogs and fields there.
   */
  private final Handler handler = new Handler();

  /**
   * Content view of the track info dialog, inflated in onCreateDialog and searched for its text
   * views in onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Display rotation at creation time.
   */
  private int displayRotation = -1;

  /**
   * Track asked for by the "AutoPlayTrack" launch extra; once both the playlist and the service
   * are ready it is played and reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection for AudioService. Connecting refreshes the controls, aligns playlists and runs
   * pending auto-play; disconnecting only clears serviceBound.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the service; the checks below allow the result to be
      // null.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // The controls are refreshed before the playlists are reconciled, so they reflect whatever
      // the service was already doing.
      updateControls();
      if (audioService != null) {
        // A track of this playlist left paused resumes the blinking time display.
        if (isPlayingPlaylist()) {
          if (audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist is handed this one without auto-play, so binding never starts
        // playback by itself.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else {
          // When the service already holds this playlist, its instance is adopted so the current
          // index and playback state come from playback in progress; a different playlist in the
          // service is left untouched.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // Pending auto-play waits for the connection because playTrack needs the service. An
        // explicit launch track wins over the generic request for track 0, and each request runs
        // once.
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
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its old reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService. On connect it selects the shared cache file, prefetches this
   * screen's cache data and starts a sync pass, which needs the bound service.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.prefetch("Audio73877_cache.dat");
      syncCache();
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // pendingTask is dropped together with the cache connection.
      pendingTask = null;
    }
  };

  // Toggles the current time view while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Flipping after applying the state means the first tick hides the time, since
        // titleBlinkVisible starts false.
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second. It reschedules itself only while the service reports
   * playing, so it stops by itself after a pause or stop; a position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Audio73877.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Swaps the refresh item's view for the refresh_progress layout. Before the menu exists it only
   * sets startProgressWhenReady so onCreateOptionsMenu can start the spinner later.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Restores the plain refresh icon and clears any deferred spinner request, so a stopped refresh
   * is not restarted when the menu is rebuilt.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks the seek bar up again on every call because onStop clears it. Full controls appear only
   * while the service plays this playlist; otherwise everything resets to 0:00 and the no-track
   * title.
   */
  private void updateControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        // The seek bar range is the track duration, so progress and seeks are in the same units as
        // getPosition.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the title view is not cached, no title is known, or it
          // shows no_track; playTrack clears trackTitleView to force this refresh after choosing a
          // track.
          if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          final int position = audioService.getPosition();
          String timeText;
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          }
          else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          final int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Starts the once-a-second progress loop; it stops on its own when playback ends.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // Reattached on every call. Only user drags act: they seek the service when it plays this
        // playlist, and update the time text in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // Reached when the service is missing or is playing another playlist: the bar is disabled,
      // all times read 0:00, blinking stops and rows redraw.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTimeDisplay();
      final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Publishes the playlist through the manager's static setter before starting the SAVE request,
   * so the service finds it when it writes Audio73877_playlist.json.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.brirotec.touba.Audio73877.PlaylistManager.action.SAVE", null, this, Audio73877_PlaylistManager.class);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73877_playlist.json");
    Audio73877_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void resetTimeDisplay() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Composes the share text. A titled item with details becomes "title (artist, album, year)" with
   * missing parts skipped, e.g. "Song", no artist, album "B", year "2000" gives "Song (B, 2000)";
   * a remote item appends a space and its URI; an untitled item uses its URI alone. The text is
   * then put into the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear) {
            details = details + year;
          }
          title = details + ")";
        }
        // For a remote item titled "Song" with URI u this gives "Song u"; a local item gives just
        // the title.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else {
        final String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Starts a LOAD of the saved playlist JSON with an age limit in milliseconds; the outcome
   * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    Intent intent = new Intent("com.brirotec.touba.Audio73877.PlaylistManager.action.LOAD", null, this, Audio73877_PlaylistManager.class);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73877_playlist.json");
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the dialog fields for a stream. The shared empty instance is compared by reference and
   * treated like null. With a song title "X", the title becomes the item title, two line
   * separators and "X"; the status lines list online state, current and unique listeners, peak,
   * maximum and bitrate. Artist, album and year are always blanked for streams.
   */
  private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
    String statusText;
    if (info != null && info != ShoutcastInfo.empty()) {
      final String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      statusText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    }
    else {
      trackInfoTitle = item.title;
      statusText = "";
    }
    trackInfoShoutcast = statusText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Task references are cleared first so a late cancel from the progress dialog finds nothing to
   * cancel. The dialog swap is posted to the handler because this can be called from the fetch
   * callback; it removes progress dialog 3, fills the fields, resets scroll and shows info dialog
   * 2.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillShoutcastInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL redraws the shuffle icon with the inactive tint, SHUFFLE keeps the current drawable
   * with the active tint, and any other mode is tinted inactive.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the activity's playlist and on the service's copy. The service copy is
   * reshuffled only when its order differs from ours or we have none; if both are one instance,
   * the first shuffle already makes the orders match, so it is not shuffled twice. The mode is
   * stored under PLAYLIST_MODE with a synchronous commit.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    final SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon; both repeating
   * modes end with the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode through its setter and the playlist through its field; the choice is
   * stored under REPEAT_MODE and a non-empty message is shown.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    final SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One listener serves both OK and Cancel, so each caller's listener must test for
   * BUTTON_POSITIVE; dismissing by back goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause shows only when playback is active and the service is playing this playlist; otherwise
   * play shows. The buttons are looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    final boolean showPause = playing && isPlayingPlaylist();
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
   * False with no bound cache service or an empty name; otherwise the service maps the name to a
   * path and the file's existence decides.
   */
  private boolean hasCacheFile(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for any non-null URL except the last one whose metadata request failed, which gates a
   * fresh network fetch in onPrepareDialog.
   */
  private boolean isDifferentFromLastHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Stores type and row first so a permission callback can resume. Without storage permission it
   * either shows the rationale dialog or requests directly, using the type as the request code so
   * onRequestPermissionsResult can map 1, 2 and 3 back. With permission it sets the sound at once
   * and clears the pending values.
   */
  private void setSoundWithPermission(int type, int index) {
    pendingPermissionType = type;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              // The stored type doubles as the request code.
              ActivityCompat.requestPermissions(Audio73877.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
            }
            else {
              pendingPermissionType = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      return;
    }
    // Menu groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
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
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping playback position. If the service
   * holds a different playlist, nothing changes. If the service copy no longer matches ours but
   * describes the new one, the current index carries over: the service index is kept when it still
   * points at the playing item, otherwise the playing item is located in the new list by identity,
   * then by URI. E.g. service index -1 while playing "b.mp3", found at row 4 of the new list,
   * selects row 4.
   */
  private void setPlayerPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist inherits the service's playback state, so list rows show the right
        // status.
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached also when the service had no playlist, which simply receives the new one from the
      // start.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Restarts the pass that lines the cache entries up with the files and the player.
   */
  private void syncCache() {
    if (cacheTask != null) {
      cacheTask.cancel(true);
    }
    cacheTask = new CacheSyncTask();
    // The task reads the playlist, both services and the list through this reference.
    cacheTask.activity = this;
    cacheTask.execute();
  }

  /**
   * Empty or null messages are ignored.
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
   * Opens the system write-settings screen for this package with request code 50; onActivityResult
   * picks up the stored type and row. Declining or cancelling clears them.
   */
  private void requestWriteSettingsPermission(int type, int index) {
    pendingPermissionType = type;
    pendingTrackIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.brirotec.touba"));
          startActivityForResult(intent, 50);
        }
        else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The view is looked up once and then cached.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * With -1 the active tint comes from the toolbar theme's text color, and stays as it was when
   * the theme has none. The inactive tint starts equal to the active one and, given a toolbar
   * theme, becomes its secondary text color. Play, pause, previous, next and the time and title
   * texts get the active tint; the shuffle and repeat indicators get the inactive one until their
   * modes are redrawn.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        activeColor = color;
      }
    }
    else {
      activeColor = color;
    }
    inactiveColor = activeColor;
    final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }
    final ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(activeColor);
    }
    final TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }
    final ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream, and
   * telephony for ringtones; each failure shows a long toast. On success SetRingtoneService gets
   * the item, the playlist folder and the type, and reports back through SetRingtoneReceiver.
   */
  private void setAsSound(int index, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    final Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * The current index is set even when nothing plays. Playback starts only when the adapter has
   * the row and the service is known: the playlist goes to the service without auto-play and a
   * play intent carries the row index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next updateControls take the new now-playing
      // text.
      trackTitleView = null;
      // When not bound, the same intent is used to bind; onServiceConnected then refreshes the
      // controls instead of this call.
      if (!serviceBound) {
        bindingInProgress = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  /**
   * The text is remembered even when the view is missing, so a later lookup or saved state still
   * has it.
   */
  private void setTrackTitle(String title) {
    currentTrackTitle = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Cases follow RingtoneManager's values: 1 ringtone, 2 notification, 4 alarm. Any other type
   * throws, including an unexpected type extra reaching SetRingtoneReceiver.
   */
  private String getSoundTypeName(int type) {
    int nameId;
    switch (type) {
      case 4:
        nameId = R.string.alarm_sound;
        break;
      case 1:
        nameId = R.string.ringtone;
        break;
      case 2:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }

  /**
   * Get a string that identifies the event
   */
  private static String getAnalyticsEventName() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Publishes a skeleton playlist with the current modes and this class name as id, then asks the
   * manager to EXPAND it from the four resource arrays and save it to the JSON file afterwards.
   * The spinner runs until the expanded or error broadcast stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.brirotec.touba.Audio73877.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73877_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio73877/playlist_57";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = this.getClass().getName();
    Audio73877_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73877_track_files);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73877_track_titles);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73877_track_descriptions);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73877_track_types);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73877_playlist.json");
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  /**
   * Creates the adapter once and later only swaps its playlist. It then restores the scroll
   * position and starts a cache sync. Pending auto-play fires only when the service is stopped, or
   * paused on another playlist, so playback of this playlist already under way is not restarted;
   * the pending flags are cleared either way once service and playlist exist.
   */
  private void setupList() {
    Playlist playlist = this.playlist;
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73877);
      recyclerView.setAdapter(adapter);
    }
    else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    syncCache();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Reads as stopped, or paused while holding a different playlist.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // With no launch track and no pending request there is nothing more to do.
        if (!autoPlayPending) {
          return;
        }
        final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * The seek bar is looked up if onStop cleared it.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Mode settings live in a named preferences file, apart from the per-activity file used for list
   * position.
   */
  private SharedPreferences getPlayerPreferences() {
    final SharedPreferences prefs = this.getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
    return prefs;
  }
  /**
   * The stored setting wins. Since the stored value defaults to OFF, the playlist and service
   * fallbacks are reached only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  /**
   * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private void startBlinking() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * Enum valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
   * constant.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    final SharedPreferences prefs = getPlayerPreferences();
    final Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    return mode;
  }
  /**
   * As loadRepeatMode, with SEQUENTIAL as the default name.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    final SharedPreferences prefs = getPlayerPreferences();
    final Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    return mode;
  }
  /**
   * Scrolls to the row saved under listIndex, or the top when none was saved.
   */
  private void restoreListPosition() {
    final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }
  /**
   * Saves the first fully visible row, or 0 when none is fully visible, together with the
   * playlist's playback state name and current index.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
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

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * True only when the service is known and holds the same playlist as this screen; it gates
   * seeking, the pause button, previous and next, and every service broadcast.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
  }
  /**
   * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  /**
   * A missing telephony service counts as having telephony; otherwise a phone type of
   * PHONE_TYPE_NONE means no voice radio, which hides the ringtone entry and blocks setting
   * ringtones.
   */
  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      return true;
    }
    return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
  }

  /**
   * A primary color of -1 leaves the controls background alone; the accent is passed on, where -1
   * means derive tints from the theme.
   */
  @Override
  protected final void applyColors(int primaryColor, int accentColor) {
    if (primaryColor != -1) {
      this.controlsBackgroundColor = primaryColor;
      final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyThemeColors(accentColor);
  }

  /**
   * Group ids name the action and item ids carry the row: 6 info, 11 download and play, 12
   * download, 13 cancel, 14 play, 15 stream, 16 pause, 17 stop, 18 rewind, 19 delete, and 1 to 4
   * ringtone, notification, alarm and share. Cache entries appear only for downloadable, non-live
   * items while the cache service is bound.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // Cache entries follow the item's copy: play or delete it, cancel it while it downloads,
        // otherwise stream or download it.
        if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
          final CacheItem cacheItem = audioCacheService.getItem(item.uri);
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
          // Pause and stop appear only on the service's current row of this playlist, and pause
          // only while it plays; rewind is offered on every cacheable row.
          if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            if (audioService.isPlaying()) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
          }
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
      }
      else {
        // With no item the header falls back to a generic title; the sound and share entries are
        // still added.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone also needs telephony, matching the check in setAsSound.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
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

  @Override
  public final void onItemClick(int index) {
    // Negative positions are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    final String eventName = getAnalyticsEventName();
    final String label = getString(R.string.Audio73877_activity_title);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio73877_activity_title);
  }
  @Override
  protected final boolean shouldShowAds() {
    // Ads are gated by the shared AdGate under the "none" key.
    return adManager.isAllowed(this, "none");
  }
  /**
   * Set the layout for the activity.
   */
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
   * Handles the return from the write settings screen and continues setting
   * the pending sound if the permission was granted.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          // Resumes only when both type and row survived the trip to settings; this re-enters
          // setSoundWithPermission, which may still ask for storage permission.
          if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
            setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
          }
        }
        else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    final int id = view.getId();
    // Play gives the service this playlist and starts at the playlist's current index, or 0
    // without a playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        final int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
        startIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", currentTrack);
        startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
        startService(startIntent);
        final String eventName = getAnalyticsEventName();
        final String label = getString(R.string.Audio73877_activity_title);
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (id == R.id.prev) {
      // While the service plays this playlist, previous and next go to the service; otherwise only
      // the local index moves and the rows redraw.
      if (isPlayingPlaylist()) {
        final Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(previousIntent);
      }
      else if (playlist != null) {
        playlist.previous();
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // The toggle reads the stored mode, so it flips whatever the preference says.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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
      }
    }
  }

  /**
   * Item ids are row positions set in onCreateItemContextMenu, so -1 means the item did not come
   * from that menu and goes to the superclass. Groups not listed also go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    final int group = item.getGroupId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    boolean handled = true;
    if (group == 6) {
      if (playlist != null) {
        final AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          gettingTrackInfoItem = audioItem;
          // Showing progress dialog 3 triggers onPrepareDialog, which starts the fetch for
          // gettingTrackInfoItem.
          showDialog(3);
        }
      }
      return true;
    }
    switch (group) {
      case 1:
        // The sound groups need write-settings access first and storage access second; the first
        // missing one prompts and the choice resumes later.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, itemId);
          }
          else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, itemId);
          }
          else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, itemId);
          }
          else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        /* Share selected */ {
          if (shareMenuEnabled) {
            Intent intent = null;
            if (playlist != null) {
              final AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String message = buildNowPlayingText(audioItem);
                // An empty message falls back to a station name built from trackIndex.
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, StationNames.getName(this, trackIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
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
        }
        break;
      case 11:
        {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // A fresh request code for each download keeps the play PendingIntents apart,
                // since PendingIntents that differ only in extras would otherwise be treated as
                // the same one.
                final int requestCode = IdGenerator.next();
                final Playlist currentPlaylist = playlist;
                final String itemTitle = audioItem.title;
                // The play intent names the row, the playlist id, the manager prefix and the
                // title, and carries a pending LOAD of the saved playlist JSON; the cache service
                // receives it as the operation tied to the download.
                Intent audioIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                audioIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", itemId);
                audioIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                  audioIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                audioIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio73877_PlaylistManager.getPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                  audioIntent.putExtra("com.brirotec.touba.extra.TITLE", itemTitle);
                }
                final Intent loadIntent = Audio73877_PlaylistManager.createLoadIntent(this, "Audio73877_playlist.json");
                audioIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent playOperation = PendingIntent.getService(this, requestCode, audioIntent, 0);
                if (playOperation != null) {
                  if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, playOperation);
                  }
                  else {
                    final Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", playOperation);
                    startService(downloadIntent);
                  }
                  final String eventName = getAnalyticsEventName();
                  final String label = getString(R.string.Audio73877_activity_title);

                }
                else {
                  Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                  toast.show();
                }
              }
            }
          }
        }
        break;
      case 12:
        {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Download without playing: direct call when bound, otherwise a DOWNLOAD intent
                // with auto-play off.
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(audioItem.uri);
                }
                else {
                  final Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
          }
        }
        break;
      case 13:
        {
          // Cancelling needs the bound service; there is no intent fallback.
          if (playlist != null && audioCacheService != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;
      // Playing a downloaded copy and streaming both go through playTrack.
      case 14:
      case 15:
        {
          final String eventName = getAnalyticsEventName();
          final String label = getString(R.string.Audio73877_activity_title);

          playTrack(itemId);
        }
        break;
      case 16:
        /* Pause playback */ {
          if (audioService != null && playlist != null) {
            // Pause and stop act only on the row that is the service's current track of this
            // playlist.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
        }
        break;
      case 17:
        /* Stop playback */ {
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
        }
        break;
      case 18:
        {
          boolean refreshNeeded = false;
          if (audioService != null && playlist != null) {
            // On the current row playback seeks to 0 and the saved progress resets; other rows
            // only reset saved progress, which needs the cache service. The rows redraw only when
            // something changed.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
              }
              refreshNeeded = true;
            }
            else {
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                refreshNeeded = true;
              }
            }
            if (refreshNeeded) {
              RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      case 19:
        {
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              // Deletion is direct when bound and otherwise sent as a DELETE start intent.
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
              else {
                final Intent deleteIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio73877_activity_title);
    // The controls stub is inflated with NO_ID so the inflated layout keeps its own id; a failed
    // inflate hides the stub.
    final ViewStub playControls = (ViewStub) findViewById(R.id.music_controls);
    if (playControls != null) {
      playControls.setLayoutResource(R.layout.music_controls);
      playControls.setInflatedId(View.NO_ID);
      final View inflated = playControls.inflate();
      if (inflated == null) {
        playControls.setVisibility(View.GONE);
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
    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean restoringTrackInfo;
    // Saved state restores the track info fields, the title line and the refresh flags; a non-null
    // pending info item forces restoringTrackInfo.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWINGINFO);
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString(KEY_LAST7HTML);
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTINGTRACKINFO);
      if (gettingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLLY, 0);
      currentTrackTitle = savedInstanceState.getString(KEY_STATUSTEXT);
      if (currentTrackTitle != null) {
        setTrackTitle(currentTrackTitle);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEEL);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }
    else {
      restoringTrackInfo = false;
    }
    final Intent intent = this.getIntent();
    // Launch extras are read only on a fresh start, so recreation does not replay the auto-play
    // request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // If the manager is idle, an expandable playlist is loaded in the background and arrives by
    // broadcast, while a fixed one is built from the resource arrays at once and listed. If the
    // manager is already busy, only the flags are set and the spinner starts when it is expanding.
    if (!Audio73877_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio73877_track_types, R.array.Audio73877_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is one day; restoring track info passes 0 instead.
        final long maxAgeMillis = showingTrackInfo || restoringTrackInfo ? 0 : 86400000L;
        loadPlaylist(maxAgeMillis);
      }
      else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio73877/playlist_57";
        Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio73877_track_files, R.array.Audio73877_track_titles, R.array.Audio73877_track_descriptions, R.array.Audio73877_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.playlistId = this.getClass().getName();
        playlist = tracksBuilder.build();
        setupList();
      }
    }
    else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio73877_track_types, R.array.Audio73877_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio73877_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));


    final WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 derives the tints from the toolbar theme.
    applyThemeColors(-1);
  }

  @SuppressWarnings("unused")
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Both OK and cancel clear showingTrackInfo so the dialog is not shown again after
            // recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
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
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the fetch and removes the dialog so the next
            // showDialog(3) builds a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareOptionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists; a spinner requested before the menu
    // existed starts here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy() {
    // A running info fetch is cancelled so its callback does not touch a destroyed activity's
    // dialogs.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @SuppressWarnings("unused")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    String message = null;
    final int id = item.getItemId();
    switch (id) {
      case R.id.refresh:
        // The list position is saved first so the reloaded list can return to it.
        saveListPosition();
        expandPlaylist();
        final String eventName = getAnalyticsEventName();
        final String label = getString(R.string.Audio73877_activity_title);
        handled = true;
        break;
      case R.id.goto_current_track:
        // This action always answers that there is no current track.
        message = getString(R.string.no_current_track);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
        String sendMessage = "";
        // Share text prefers the service's now-playing text plus the URI of a remote item, then
        // the playlist's current item, then a station name.
        if (audioService != null && audioService.hasTrack()) {
          final String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            sendMessage = getString(R.string.listening_to, nowPlaying);
          }
          final AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (sendMessage.length() > 0) {
              sendMessage += " ";
            }
            sendMessage += current.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          final AudioItem currentItem = playlist.getCurrentItem();
          sendMessage = buildNowPlayingText(currentItem);
        }
        if (sendMessage.length() == 0) {
          sendMessage = getString(R.string.listening_to, StationNames.getName(this, trackIndex));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, sendMessage);
        startActivity(intent);
        handled = true;
        break;
      // The shuffle items leave handled false, so the superclass also receives them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving here covers every exit from the screen, including recreation.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Each section's heading, divider and text are hidden when its field is empty and shown
      // otherwise.
      case 2:
        /* Track info */
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String content;
            if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
              content = getString(R.string.track_has_no_title);
            }
            else {
              content = trackInfoTitle;
            }
            textView.setText(content);
          }
          View labelView, lineView;
          labelView = trackInfoView.findViewById(R.id.artist_heading);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          else {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          labelView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          else {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          labelView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear == null || trackInfoYear.length() <= 0) {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          else {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          else {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          labelView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            if (labelView != null) {
              labelView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          else {
            if (labelView != null) {
              labelView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollview != null) {
                // The scroll is posted so it runs after the dialog lays out its content.
                scrollview.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollview.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;
      case 3:
        final AudioItem gettingInfoItem = gettingTrackInfoItem;
        // With no item, dialog 3 is removed from a posted runnable instead of during its own
        // preparation.
        if (gettingInfoItem == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
          break;
        }
        // Live streams fetch server metadata unless their URL last failed, in which case an empty
        // info object is shown at once; other items read file tags through an asset or stream
        // task.
        if (gettingInfoItem.type.isLiveStream()) {
          if (isDifferentFromLastHtml(gettingInfoItem.uri)) {
            gettingTrackInfoItem = gettingInfoItem;
            final AudioItem item = gettingInfoItem;
            final MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
              @Override
              public void onShoutcastInfo(final ShoutcastInfo info) {
                showTrackInfo(item, info);
              }

              @Override
              public void onError(String url, int errorCode) {
                // Only codes -3 and -1 keep the stream in lastBadHtml; other errors are asked again.
                if (errorCode == -3 || errorCode == -1) {
                  lastBadHtml = url;
                }
              }
            };
            final MetadataFetchTask task = new MetadataFetchTask(callback);
            trackInfoTask = task;
            task.execute(new String[] {gettingInfoItem.uri});
          }
          else {
            showTrackInfo(gettingInfoItem, ShoutcastInfo.empty());
          }
        }
        else {
          gettingTrackInfoItem = gettingInfoItem;
          final AudioItem item = gettingInfoItem;
          final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

            @Override
            public void onTrackInfo(final String title, final String album, final String artist, final String year) {
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    // An empty title from the file falls back to the item's.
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
          // Assets are read through a descriptor opened from the app assets, prefixed by the
          // playlist folder when one is set: folder "audio" and uri "a.mp3" open "audio/a.mp3".
          // A null playlist gives no folder. If opening fails, the task is dropped and the
          // progress dialog removed; the info dialog shows only the item's title and description.
          if (gettingInfoItem.isAsset()) {
            final AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              final String fileName = gettingInfoItem.uri;
              final String folder = playlist != null ? playlist.folder : null;
              final String fullName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              AssetFileDescriptor afd = getAssets().openFd(fullName);
              task.execute(new AssetFileDescriptor[] {afd});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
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
            // Non-asset items have their tags read from their URI.
            final StreamInfoTask task = new StreamInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[] {gettingInfoItem.uri});
          }
        }
        break;
    }
  }

  @SuppressWarnings("unused")
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    SubMenu submenu;
    int modeId;
    // Any shuffle mode other than SEQUENTIAL checks the "on" entry; repeat checks its matching
    // entry, with OFF as the default.
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        final Playlist.ShuffleMode mode = getShuffleMode();
        switch (mode) {
          case SEQUENTIAL:
            modeId = R.id.shuffle_mode_off;
            break;
          default:
            modeId = R.id.shuffle_mode_on;
            break;
        }
        item = submenu.findItem(modeId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      submenu = item.getSubMenu();
      if (submenu != null) {
        final Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            modeId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;
          default:
            modeId = R.id.repeat_mode_off;
        }
        item = submenu.findItem(modeId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes are the menu groups used in setSoundWithPermission. A denial does nothing but
    // clear the pending values, and other codes go to the superclass.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are rechecked: an EXPANDED status expands again, a SAVED one
    // reloads the file if under a day old.
    if (playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus status = Audio73877_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onRestoreInstanceState(final Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @SuppressWarnings("deprecation")
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change retain; onPause clears the mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    if (gettingTrackInfoItem != null) {
      state.putParcelable(KEY_GETTINGTRACKINFO, gettingTrackInfoItem);
    }
    state.putString(KEY_LAST7HTML, lastBadHtml);
    state.putBoolean(KEY_SHOWINGINFO, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows; otherwise the stored
    // value is kept.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollview = trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        trackInfoScrollY = scrollview.getScrollY();
        state.putInt(KEY_SCROLLY, trackInfoScrollY);
      }
    }
    state.putString(KEY_TITLE, trackInfoTitle);
    state.putString(KEY_ALBUM, trackInfoAlbum);
    state.putString(KEY_ARTIST, trackInfoArtist);
    state.putString(KEY_YEAR, trackInfoYear);
    state.putString(KEY_SHOUTCAST, trackInfoShoutcast);
    state.putString(KEY_DESCRIPTION, trackInfoDescription);
    state.putBoolean(KEY_START_PROGRESS_WHEEL, startProgressWhenReady);
    state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    state.putString(KEY_STATUSTEXT, currentTrackTitle);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding with the START action and auto-create brings the service up if needed;
    // bindingInProgress blocks a second bind until it connects or onStop clears it.
    if (!serviceBound && !bindingInProgress) {
      bindingInProgress = true;
      Intent startIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Receiver fields are null after onStop, so each start registers a fresh receiver exactly
    // once.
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
      final IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Controls are refreshed at once; the service connection refreshes them again when it arrives.
    updateControls();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving.
    if (playlistExpandable && !Audio73877_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindingInProgress = false;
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
    // Cached views are dropped so the next start looks them up again, and the spinner and any
    // deferred spinner request are cleared.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {}

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * Applies playlist manager results. LOADED and EXPANDED replace the playlist while keeping the
   * current repeat and shuffle modes, pass it to the player, rebuild the list and indicators, and
   * hand it to the service when the service had none or held the replaced one. LOADED also saves
   * and refreshes the controls; EXPANDED stops the spinner; NOT_LOADED starts an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean updatePlaylist;
        if (audioService != null) {
          // Decided against the old playlist, before it is replaced.
          updatePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
        }
        else {
          updatePlaylist = false;
        }
        final Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio73877_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = playlistRepeatMode;
          playlist.shuffleMode = playlistShuffleMode;
          setPlayerPlaylist(playlist);
          setupList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (updatePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateControls();
          if (audioService != null) {
            if (isPlayingPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
              }
            }
          }

        }
      }
      else if ("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updatePlaylist;
        if (audioService != null) {
          updatePlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
        }
        else {
          updatePlaylist = false;
        }
        final Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio73877_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = playlistRepeatMode;
          playlist.shuffleMode = playlistShuffleMode;
          setPlayerPlaylist(playlist);
          setupList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (updatePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();

      }
      else if ("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.brirotec.touba.Audio73877.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusValue = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          // Only an expansion error has an effect, which is stopping the spinner.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }
  /**
   * Mirrors service state in the controls. All broadcasts are ignored unless the service plays
   * this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
        String stateValue = intent.getStringExtra("com.brirotec.touba.extra.STATE");
        int streamTypeValue = intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state string matches no PlaybackState constant.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
        switch (state) {
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            resetTimeDisplay();
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTimeDisplay();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetTimeDisplay();
            // Stopping clears a real title but leaves the no_track text.
            if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          final String timeText = TimeFormatter.format(seekPosition);
          setCurrentTimeText(timeText);
        }
      }
      else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while stopped, a real title is replaced with empty text
        // instead.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        }
        else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                nowPlaying = "";
              }
            }
          }
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
        final String message = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
        if (message != null) {
          // Error messages take the title line.
          setTrackTitle(message);
        }
      }
    }
  }
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The type defaults to ringtone and names the sound in the toast.
      int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
        showToast(getString(R.string.sound_set, getSoundTypeName(type)));
      }
      else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
        showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
      }
    }
  }
  /**
   * Runs on a worker thread and reads the activity's fields through activity. Returns true when
   * any entry changed so onPostExecute redraws the rows. With the audio service known it also
   * updates playback statuses; otherwise it only checks downloaded flags against files.
   */
  private final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio73877 activity;
    @Override
    protected Object doInBackground(Object[] args) {
      Boolean ok = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // With caching off, no cache file counts as present, so every downloaded flag is cleared.
        final boolean storeCacheFilesOnInternalStorage = CacheSettings.isCacheEnabled();
        final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // For another playlist, rows are compared with an empty item instead of that playlist's
          // track.
          final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            final String URI = item.uri;
            final boolean isPlaying = item.isSameAs(currentItem);
            if (activity.audioCacheService.hasCacheEntry(URI)) {
              final CacheItem cacheItem = activity.audioCacheService.getItem(URI);
              if (cacheItem.downloaded) {
                // A downloaded entry whose file is missing is marked not downloaded.
                boolean cacheFileExists = storeCacheFilesOnInternalStorage && activity.hasCacheFile(cacheItem.fileName);
                if (!cacheFileExists) {
                  activity.audioCacheService.setDownloaded(URI, false);
                  ok = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean cacheFileExists = storeCacheFilesOnInternalStorage && activity.hasCacheFile(cacheItem.fileName);
                if (cacheFileExists) {
                  activity.audioCacheService.setDownloaded(URI, true);
                }
                else {
                  activity.audioCacheService.setStatus(URI, CacheItem.CacheState.NONE);
                }
                ok = true;
              }
              final CacheItem.CacheState status = cacheItem.state;
              // Queued entries start downloading when auto-download is on.
              if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable()) {
                  if (!item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                }
              }
              else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                // A PLAYING or STREAMING entry that is no longer the current track becomes
                // STOPPED.
                if (!(samePlaylist && isPlaying)) {
                  activity.audioCacheService.setStatus(URI, CacheItem.CacheState.STOPPED);
                  ok = true;
                }
              }
            }
            // The current track's status follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused.
            if (samePlaylist && isPlaying) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(URI, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.audioCacheService.setStatus(URI, CacheItem.CacheState.PLAYING);
                }
                ok = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(URI, CacheItem.CacheState.PAUSED);
                ok = true;
              }
            }
          }
        }
        else {
          final int playlistSize = activity.playlist.size();
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            final String URI = item.uri;
            if (activity.audioCacheService.hasCacheEntry(URI)) {
              final CacheItem cacheItem = activity.audioCacheService.getItem(URI);
              if (cacheItem.downloaded) {
                final boolean hasCacheFile = storeCacheFilesOnInternalStorage && activity.hasCacheFile(cacheItem.fileName);
                if (!hasCacheFile) {
                  activity.audioCacheService.setDownloaded(URI, false);
                  ok = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                final boolean hasCacheFile = storeCacheFilesOnInternalStorage && activity.hasCacheFile(cacheItem.fileName);
                if (hasCacheFile) {
                  activity.audioCacheService.setDownloaded(URI, true);
                }
                else {
                  activity.audioCacheService.setStatus(URI, CacheItem.CacheState.NONE);
                }
                ok = true;
              }
            }
          }
        }
      }
      return ok;
    }

    @Override
    protected void onPostExecute(Object result) {
      // The rows redraw only when the pass ran to completion, changed something and the list
      // exists.
      final boolean ok = !isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null;
      if (ok) {
        final RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {}
  }
}
