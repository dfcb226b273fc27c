/*
 * Shows one audio playlist as a scrolling track list with play, pause, seek, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio66596_PlaylistManager, whose results come back as local
 * broadcasts that replace the playlist field and hand it to the audio service. onStart binds both
 * services and registers three broadcast receivers; onStop saves an expandable playlist, unbinds
 * and unregisters them. Track details use managed dialogs: showing the progress dialog starts a
 * background lookup in onPrepareDialog, whose callback posts the result dialog.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so all user input on the list and controls lands in methods of this
 * class.
 */
public class Audio66596 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  // Dialog ids
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Both ids go through showDialog and removeDialog; showing DIALOG_GETTING_TRACK_INFO is what
   * starts a track-info lookup, because onPrepareDialog launches the task for pendingTrackItem.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Permission request codes, one per sound type
  private static final int REQUEST_SET_RINGTONE = 1;
  /**
   * Each value is stored in pendingSetType and also passed as the requestCode to
   * requestPermissions, so onRequestPermissionsResult and handleStoragePermission switch on the
   * same numbers to pick the ringtone, notification or alarm type.
   */
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;

  // Context menu groups
  private static final int CONTEXT_MENU_RINGTONE = 1;
  /**
   * Each context menu item is added with one of these as its group id and the track's playlist
   * index as its item id; onContextItemSelected reads the action back from getGroupId and the
   * index from getItemId.
   */
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_PLAY_NOW = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_PLAY_NOW = 15;
  private static final int CONTEXT_MENU_PLAY_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESTART = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  private static boolean initialized = true;
  /**
   * Static, so all instances share one gate; shouldShowAds asks it with the tag "none".
   */
  private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();
  private int musicControlsColor;
  /**
   * Last text passed to setTrackTitleText, kept even when the title view is missing; comparisons
   * with the no_track string decide whether incoming now-playing text may replace it, and it is
   * saved as "StatusText" across recreation.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; uses guard against null,
   * directly or through isPlaylistPlaying, because clicks, broadcasts and tasks can arrive before
   * the connection or after teardown.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Bound in onStart and released in onStop; while it is null, download and delete requests go to
   * AudioCacheService as intents instead of direct calls, and the cache section of the context
   * menu is left out.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * At most one sync pass is kept: syncCache cancels the previous task before starting another,
   * and onStop cancels and drops it.
   */
  private PlaylistCacheTask playlistCacheTask;
  /**
   * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills its
   * sections and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the description area, saved as "TrackInfoScrollY" and reapplied after
   * layout so a recreated dialog opens where the user left it; reset to 0 whenever new info is
   * shown.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what the track info dialog shows; fillTrackInfo or showTrackMetadata
   * set them and onPrepareDialog hides each section whose string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up, or null; it is saved as "GettingTrackInfo" so a recreated
   * activity re-shows the progress dialog and restarts the lookup, and the result callbacks clear
   * it.
   */
  AudioItem pendingTrackItem;
  /**
   * Running lookup, cancelled when the progress dialog is cancelled or the activity is destroyed;
   * the result callbacks set it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose metadata lookup failed with code -3 or -1; isNewHtml
   * compares against it so that stream is shown without statistics instead of being queried again.
   * Saved as "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports that the resource arrays need expansion; then loading,
   * saving on stop, the refresh action and reloading on restart all go through the playlist
   * manager service.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the playlist and the audio service are ready;
   * refreshPlaylistView and onServiceConnected clear it after use, and an autoPlayTrack request
   * takes precedence.
   */
  private boolean playFirstOnLoad;
  private boolean retainingInstance;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  /**
   * The options menu's refresh item, or null before the menu exists or when needRefreshAction is
   * false; its action view shows the spinner.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before refreshMenuItem existed, for example from onCreate, so
   * onCreateOptionsMenu can start it; saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
   * saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be on screen; saved so its contents come back
   * after recreation, and cleared by the dialog's OK and cancel handlers.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaybackTimer trackInfoCache;
  /**
   * View references are looked up lazily on first use; onStop clears seekBar and trackTitleView so
   * the next use finds them again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Index handed to StationNames.getName when the share text comes out empty.
   */
  int currentIndex = -1;
  /**
   * Sound type and playlist index of a set-as-sound request waiting on a permission prompt; -1
   * means no request. The dialogs' negative and cancel paths and onRequestPermissionsResult reset
   * both.
   */
  private int pendingSetType = -1;
  private int pendingItemIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, so a new message replaces the text of the one already
   * created instead of building another.
   */
  private Toast toast = null;
  /**
   * Tint for active controls; applyThemeColors replaces it from the theme or from the colour given
   * to applyColors. secondaryControlColor tints inactive shuffle and repeat icons.
   */
  private int controlColor = -536870913;
  private int secondaryControlColor = -536870913;
  /**
   * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
   * bindPending blocks a second bindService while a bind is in flight. onStop clears both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * The three set-as-sound actions are off here, so their context menu items are neither added nor
   * acted on; sharing is on.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean showShareMenu = true;
  /**
   * Next visibility the blink runnable applies to the current-time label; it flips on each tick.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so posted runnables run there; dialog work
   * from lookup callbacks goes through it.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed the
   * first time both the playlist and the audio service are present.
   */
  private int autoPlayTrack = -1;

  /**
   * On connection the activity and the service settle on one playlist instance: if the service
   * already holds a non-empty playlist that is the same playlist, the activity adopts the
   * service's instance so both see the same current index; if the service holds nothing, it gets
   * the activity's playlist; a different non-empty playlist is left as it is.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder hands out the service through serviceRef; the later checks allow for
      // audioService being null.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      updateMusicControls();

      // A service already paused on this playlist makes the current-time label blink, as the
      // Paused broadcast does while the activity is running.
      if (audioService != null && isPlaylistPlaying() &&
          audioService.getState() == AudioService.PlaybackState.Paused)
        startTitleBlink();

      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        if (p != null && p.size() != 0) {
          // Use the service playlist instance if it is the same playlist
          if (playlist.isSamePlaylist(p)) {
            playlist = p;
            // Resets the start offset and turns auto-play off so handing over the playlist does
            // not itself start playback; playTrack below starts it explicitly when asked.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(p);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // A pending autoPlayTrack wins over playFirstOnLoad; both are cleared so the request fires
        // once even if the service reconnects.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnLoad = false;
        } else if (playFirstOnLoad) {
          playTrack(0);
          playFirstOnLoad = false;
        }
      }

      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Once the cache service is bound it is pointed at the shared "audio_cache.dat" and this
   * activity's "Audio66596_cache.dat", and syncCache then runs so list rows reflect the real
   * download state.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.prefetch("Audio66596_cache.dat");
      syncCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      trackInfoCache = null;
    }
  };

  /**
   * Drives the paused indicator: each time BlinkTimer runs this runnable the current-time label
   * alternates between visible and invisible; resetTitleBlink stops it and leaves the label
   * visible.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(
      new Runnable() {
        @Override
        public final void run() {
          if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
          }
        }
      }
  );

  /**
   * Moves the seek bar and time label to the service's position, then posts itself again after
   * 1000 ms while the service is playing; once playback stops the chain ends, and another call
   * must restart it, as updateMusicControls does.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the label then reads 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Shows the spinner in the refresh action when the menu already exists; otherwise the request is
   * remembered and onCreateOptionsMenu calls this again.
   */
  private void startRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Clearing the flag too keeps a later onCreateOptionsMenu from restarting a spinner that was
   * already stopped.
   */
  private void stopRefreshProgress() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    startProgressWhenReady = false;
  }

  /**
   * Brings the bottom controls in line with the service: when the service holds this playlist, the
   * seek bar spans the track's duration, the labels show position and length, the title is filled
   * and position polling starts; otherwise everything resets to 0:00 and no_track. The seek bar is
   * looked up on each call because onStop drops it.
   */
  private void updateMusicControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // Set seek bar range from 0 to media length
          seekBar.setMax(audioService.getDuration());

          // The service's now-playing text replaces the title only when the title view has not
          // been found yet, nothing was shown, or no_track was shown, so a message set by a
          // broadcast, such as an error, stays in place.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track)))
            setTrackTitleText(audioService.getNowPlayingText());

          // Update current and total time labels
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int total = audioService.getDuration();
          if (total != -1)
            setTotalTimeText(TimeFormatter.format(total));
          else
            setTotalTimeText("0:00");

          // Starts the once-a-second polling only while playing; a paused track shows a fixed
          // position.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        } else {
          seekBar.setProgress(0);
        }

        // Only user drags seek, and only when the service holds this playlist; the label follows
        // the thumb either way. Programmatic setProgress calls arrive with fromUser false and are
        // ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
            if (!fromUser || audioService == null)
              return;

            if (isPlaylistPlaying())
              audioService.seekTo(progress);

            setCurrentTimeText(TimeFormatter.format(progress));
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // The service is missing or holds another playlist: the seek bar is disabled, both labels
        // reset, the title set to no_track, the blink stopped and the list redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        resetTitleBlink();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Saving goes through the playlist manager service: the playlist itself is handed over with the
   * static setCurrentPlaylist before startService, while the intent carries only the SAVE action
   * and the JSON file name.
   */
  private void savePlaylistState() {
    Intent intent = new Intent("com.brirotec.touba.Audio66596.PlaylistManager.action.SAVE", null,
        this, Audio66596_PlaylistManager.class);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio66596_playlist.json");
    Audio66596_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Stopping the blink alone could leave the label hidden mid-cycle, so the label is made visible
   * afterwards.
   */
  private void resetTitleBlink() {
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds the "listening to" text for the given item, with album, artist and year in
   * parentheses when known and the item's uri appended for streams.
   */
  private String buildNowPlayingText(AudioItem item) {
    String title = "";

    if (item != null) {
      String name = item.title;
      if (name != null && name.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        title = name;

        // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)";
        // with album "LP" as well it gives "Song (LP, Band, 1999)"; with none of the three the
        // parentheses are left out.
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
          title += ')';
        }

        // Remote items get a space and their uri appended after the title part.
        if (item.isRemote()) {
          if (title.length() > 0)
            title += ' ';
          title += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          title = item.uri;
      }
    }

    // The result always goes through the listening_to format, even when title stayed empty.
    return getString(R.string.listening_to, title);
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds;
   * callers pass 86400000 (24 hours) or 0. The answer comes back as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
   * playlist instead.
   */
  private void loadPlaylistWithMaxAge(long maxAge) {
    Intent intent = new Intent("com.brirotec.touba.Audio66596.PlaylistManager.action.LOAD", null,
        this, Audio66596_PlaylistManager.class);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio66596_playlist.json");
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the dialog fields for a stream. With real info the title gets the station's current song
   * two line breaks below the item title, and the statistics text holds five lines: online or
   * offline status, current and unique listeners, peak, maximum and bitrate. Artist, album and
   * year are cleared.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcast;
    // The empty info is recognised by reference against ShoutcastInfo.empty(), so only that shared
    // instance, or null, yields the plain item title and no statistics.
    if (info != null && info != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");

      if (info.getSongTitle().length() > 0)
        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      else
        trackInfoTitle = item.title;

      // Any non-zero status counts as online.
      shoutcast = getString(info.status != 0 ?
          R.string.metadata_status_online : R.string.metadata_status_offline) +
          lineSeparator +
          getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners) + lineSeparator +
          getString(R.string.metadata_peak_listeners,
              info.peakListeners) + lineSeparator +
          getString(R.string.metadata_max_listeners,
              info.maxListeners) + lineSeparator +
          getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called from the metadata task with the stream's info. The task and pending item are cleared
   * first so a state save in between does not restart the lookup; the dialog swap is posted to
   * handler, where the progress dialog is removed before the result dialog is shown.
   */
  private void showTrackInfoDialog(final AudioItem item,
                                   final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * A title that is empty falls back to the item's title, but album, artist and year come from
   * the file's tags even when empty.
   */
  private void showTrackMetadata(final AudioItem item, final String title, final String album,
                                 final String artist, final String year) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
          trackInfoAlbum = album;
          trackInfoArtist = artist;
          trackInfoYear = year;
          // Tagged files carry no stream statistics, so that section is emptied and
          // onPrepareDialog hides it.
          trackInfoShoutcast = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /**
   * Tints the shuffle indicator: secondaryControlColor when sequential, controlColor when
   * shuffling; the shuffle case keeps whatever drawable the button already has. Any other mode
   * falls back to the sequential look.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryControlColor;
          break;
        case SHUFFLE:
          color = controlColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
   * indicator, stores the mode under "PLAYLIST_MODE" and shows msg when given. Turning shuffle on
   * reorders the local playlist immediately.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;

    // The service's playlist is shuffled only when there is no local playlist or its order differs
    // from the local one; when the two orders already match it is left as is.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
        servicePlaylist.shuffle();
    }

    updateShuffleIcon(shuffleMode);

    // commit writes synchronously, so getShuffleMode, which reads the preference first, sees the
    // new mode at once.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * Sets the repeat indicator's drawable and tint: OFF shows the plain icon in
   * secondaryControlColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in
   * controlColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryControlColor;
          break;
        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = controlColor;
          break;
        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = controlColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a repeat mode to the service and the local playlist, redraws the indicator and stores
   * the mode under "REPEAT_MODE", which getRepeatMode reads before any other source.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * Both buttons share listener, which tells them apart by its which argument; back or touching
   * outside goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Exactly one of play and pause is visible: pause only while playing is true and the service
   * holds this playlist. Both button views are looked up lazily.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // Show the pause button only while a track of this playlist is playing
    boolean playingTrack = playing && isPlaylistPlaying();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (playingTrack)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playingTrack)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False while the cache service is unbound or the name is null or empty; otherwise the file at
   * the service's path for that name must exist.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * False for null and for the uri that last failed a metadata lookup, so that stream is not
   * queried again.
   */
  private boolean isNewHtml(String html) {
    return html != null &&
        !html.equals(lastBadHtml);
  }

  /**
   * Second step of a set-as-sound request, after write-settings access. The request is parked in
   * the pending fields, then WRITE_EXTERNAL_STORAGE is requested, with an explanation dialog first
   * when the system asks for one; the answer arrives in onRequestPermissionsResult under the same
   * type code. With the permission already granted the sound is set at once and the pending fields
   * cleared.
   */
  private void handleStoragePermission(int type, int index) {
    pendingSetType = type;
    pendingItemIndex = index;

    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") !=
        PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingSetType still holds the type passed in, so the request code
                    // identifies the sound kind.
                    ActivityCompat.requestPermissions(Audio66596.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingSetType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingSetType = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingSetType = -1;
                pendingItemIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            type);
      }
    } else {
      // Type codes other than the three known ones set nothing but still clear the pending
      // request.
      switch (type) {
        case REQUEST_SET_RINGTONE:
          setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION_SOUND:
          setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM_SOUND:
          setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingSetType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track selected
   * when the service was playing another instance of the same playlist.
   */
  private void selectPlaylistIfCurrent(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.sync();
        // Skipped when the service's playlist matches the activity's current playlist. Otherwise a
        // service playlist that is not the same playlist as newPlaylist ends the method, so
        // another playlist keeps playing untouched and is not replaced.
        if (!current.matches(playlist)) {
          if (!current.isSamePlaylist(newPlaylist))
            return;

          int index = current.getCurrentIndex();
          // The service's own index is trusted only while it still names the item the service is
          // playing; otherwise that item is looked up in newPlaylist by identity, then by uri. An
          // index that stays -1 or falls outside newPlaylist leaves its current index as it was.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1)
                index = newPlaylist.indexOfUri(item.uri);
            } else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new instance takes the service's playback state before the service switches to it.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * First step of a set-as-sound request where settings writes need a grant: after confirmation
   * the system's write-settings screen for this package opens with request code 50, and
   * onActivityResult continues with handleStoragePermission when access was granted. Declining or
   * cancelling drops the request.
   */
  private void handleWriteSettingsPermission(int type, int index) {
    pendingSetType = type;
    pendingItemIndex = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.brirotec.touba"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingSetType = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingSetType = -1;
            pendingItemIndex = -1;
          }
        });
  }

  private void setTotalTimeText(String str) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(str);
  }

  /**
   * Sets controlColor from color, or from the toolbar theme's text colour when color is -1
   * (keeping the previous value if there is no toolbar theme), derives secondaryControlColor from
   * the theme's secondary text colour, and tints each control view. Shuffle and repeat get the
   * secondary tint here; their update methods switch to controlColor when active.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        controlColor = color;
      }
    } else {
      controlColor = color;
    }

    secondaryControlColor = controlColor;
    int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0)
      secondaryControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), controlColor);

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null)
      title.setTextColor(controlColor);
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(controlColor);
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(controlColor);
  }

  /**
   * Checks run in order, each failure ending with a toast: external storage mounted, a playlist
   * present, a valid index, an item that is not a live stream, and telephony for ringtones. The
   * item, the playlist folder and the RingtoneManager type then go to SetRingtoneService; its
   * outcome returns as a broadcast to SetRingtoneReceiver.
   */
  private void setTrackAsSound(int index, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(index))
        item = playlist.getItem(index);

      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream,
                  getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
          return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this,
              R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this,
            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String str) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(str);
  }

  /**
   * Plays the track at index: marks it current in the local playlist, reads the item back through
   * the adapter and returns if there is none, then hands the playlist to the service and sends its
   * play action with the index.
   */
  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    if (adapter != null)
      item = (AudioItem) adapter.getItem(index);
    if (item == null)
      return;

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
      startService(intent);

      // Dropping the title view makes updateMusicControls treat the title as unset and replace it
      // with the service's now-playing text.
      trackTitleView = null;

      // When the service is not bound the play intent is also used to bind; onServiceConnected
      // then refreshes the controls.
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateMusicControls();
      }
    }
  }

  /**
   * statusText is recorded even when no title view exists, so later checks still see what was
   * meant to be shown.
   */
  private void setTrackTitleText(String text) {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException, so callers must pass one of the three.
   */
  private String getSoundTypeName(int type) {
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
   * Always returns "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist
   * carrying the key, the current modes and this class name as id is handed over first through
   * setCurrentPlaylist, the arrays travel as resource ids, and SAVE_AFTER_EXPANDING asks the
   * manager to save the result. The refresh spinner runs until a PLAYLIST_EXPANDED or
   * ERROR_EXPANDING broadcast arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.brirotec.touba.Audio66596.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio66596_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio66596/playlist_43";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    Audio66596_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio66596_track_files);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio66596_track_titles);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio66596_track_descriptions);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio66596_track_types);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio66596_playlist.json");
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Restarts the pass that lines the cache entries up with the files and the player.
   */
  private void syncCache() {
    // cancel(true) may interrupt the old pass; its loop also checks isCancelled between items and
    // its result is ignored once cancelled.
    if (playlistCacheTask != null)
      playlistCacheTask.cancel(true);
    playlistCacheTask = new PlaylistCacheTask();
    playlistCacheTask.activity = this;
    playlistCacheTask.execute();
  }

  /**
   * Shows the current playlist: the adapter is created on first use and otherwise given the new
   * playlist, the saved scroll position is restored and a cache sync starts. With the service
   * available, a pending autoPlayTrack, or else playFirstOnLoad with track 0, plays only if the
   * service is stopped, or paused on a different playlist, so running playback of this playlist is
   * not interrupted.
   */
  private void refreshPlaylistView() {
    if (trackList == null)
      return;

    if (trackList.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_audio66596);
      trackList.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();
    syncCache();

    if (playlist != null && audioService != null) {
      // Example: autoPlayTrack 3 while the service is playing this playlist starts nothing but is
      // still cleared to -1; with the service stopped, track 3 starts.
      if (autoPlayTrack >= 0) {
        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !playlistPlaying))
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else {
        if (playFirstOnLoad) {
          boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playlistPlaying))
            playTrack(0);
        } else
          return;
      }

      // Reached after either request was handled, whether or not a track started; with neither
      // pending the method returned above.
      playFirstOnLoad = false;
    }
  }

  private void resetSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * A fixed file name rather than the per-activity getPreferences file, so shuffle and repeat
   * modes stored here are shared by any component using this name; the list position uses
   * getPreferences instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
  }

  /**
   * loadRepeatPref returns the stored mode, or OFF when none is stored, whenever preferences are
   * available; the playlist, then the service, are consulted only if it returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode prefsMode = loadRepeatPref();
    if (prefsMode == null) {
      if (playlist != null)
        prefsMode = playlist.repeatMode;
      else if (audioService != null)
        prefsMode = audioService.getRepeatMode();
      else
        prefsMode = Playlist.RepeatMode.OFF;
    }

    return prefsMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode prefsMode = loadShufflePref();
    if (prefsMode == null) {
      if (playlist != null)
        prefsMode = playlist.shuffleMode;
      else if (audioService != null)
        prefsMode = audioService.getShuffleMode();
      else
        prefsMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return prefsMode;
  }

  private void startTitleBlink() {
    if (blinkHelper != null)
      blinkHelper.start();
  }

  private Playlist.RepeatMode loadRepeatPref() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    // A stored value that names no RepeatMode constant makes valueOf throw
    // IllegalArgumentException.
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    return mode;
  }

  /**
   * Same rules as loadRepeatPref, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadShufflePref() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    return mode;
  }

  /**
   * Scrolls to the row saved by saveListPosition, or row 0 when none was saved; these are the
   * activity's own preferences, keyed by its class.
   */
  private void restoreListPosition() {
    SharedPreferences states = getPreferences(MODE_PRIVATE);
    if (states != null) {
      int index = states.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  }

  private void saveListPosition() {
    if (layoutManager == null)
      return;

    // NO_POSITION, returned when no row is completely visible, is stored as 0.
    int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (firstVisibleItem == RecyclerView.NO_POSITION)
      firstVisibleItem = 0;

    SharedPreferences states = getPreferences(MODE_PRIVATE);
    if (states != null) {
      SharedPreferences.Editor editor = states.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisibleItem);
        if (playlist != null) {
          // The playback state name and current index are written alongside the scroll row.
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * True when the service's playlist is the same playlist as this one, whether or not audio is
   * actually playing; paused and stopped count too.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so the check passes.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE rules it
   * out, which hides and refuses the ringtone option on such devices.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  protected final void applyColors(int backgroundColor, int foregroundColor) {
    // -1 means no background colour was given; the foreground goes to applyThemeColors, where -1
    // falls back to the theme.
    if (backgroundColor != -1) {
      musicControlsColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(musicControlsColor);
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Builds the long-press menu for one track; an invalid index gets an empty menu. Track info
    // comes first; the cache section also offers rewind, plus stop for the service's current track
    // of this playlist and pause only while that track is playing.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        // Cache entries follow the item's copy: play or delete it, cancel it while it downloads,
        // otherwise stream or download it.
        if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
          CacheItem cacheItem = audioCacheService.getItem(item.uri);
          if (cacheItem.downloaded) {
            menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
            menu.add(CONTEXT_MENU_DELETE, index, 0, R.string.audio_context_menu_delete_download);
          } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(CONTEXT_MENU_PLAY_NOW, index, 0, R.string.audio_context_menu_play_stream);
            menu.add(CONTEXT_MENU_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
          } else {
            menu.add(CONTEXT_MENU_PLAY_NOW, index, 0, R.string.audio_context_menu_play_stream);
            menu.add(CONTEXT_MENU_DOWNLOAD_PLAY_NOW, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
          }
          if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            if (audioService.isPlaying())
              menu.add(CONTEXT_MENU_PLAY_PAUSE, index, 0, R.string.audio_context_menu_pause);
            menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
          }
          menu.add(CONTEXT_MENU_RESTART, index, 0, R.string.audio_context_menu_rewind);
        }
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The sound and share entries follow their enable flags; the ringtone entry also needs
      // telephony, matching the check in setTrackAsSound.
      if (ringtoneMenuEnabled && hasTelephony())
        menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
        menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
        menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled)
        menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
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
  public final void onItemClick(int position) {
    if (position < 0)
      return;

    playTrack(position);
    buildEventName();
    getString(R.string.Audio66596_activity_title);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio66596_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    return adPolicy.isAllowed(this, "none");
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

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the write-settings screen opened by handleWriteSettingsPermission. If access is
    // now granted and a request is still parked, it continues with the storage permission step;
    // otherwise the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingSetType != -1 && pendingItemIndex != -1)
          handleStoragePermission(pendingSetType, pendingItemIndex);
      } else {
        pendingSetType = -1;
        pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null)
      return;

    int id = view.getId();
    // Play sends the service the local playlist's current index, or 0 without a playlist; unlike
    // playTrack it neither binds nor refreshes the controls.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
        startService(intent);
        buildEventName();
        getString(R.string.Audio66596_activity_title);
      }
    } else if (id == R.id.pause) {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    } else if (id == R.id.stop) {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    } else if (id == R.id.prev) {
      // Previous and next go through the service only while it holds this playlist; otherwise they
      // just move the local current index and redraw the list, without starting playback.
      if (isPlaylistPlaying()) {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between the two modes and the repeat button cycles OFF,
      // ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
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
    // Items added by onCreateItemContextMenu carry the track index as item id; an id of -1 is left
    // to the superclass.
    int index = item.getItemId();
    if (index == -1)
      return super.onContextItemSelected(item);

    int id = item.getGroupId();

    switch (id) {
      // Track info only shows the progress dialog here; onPrepareDialog then starts the lookup for
      // pendingTrackItem.
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            pendingTrackItem = item2;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      // Each set-as-sound action asks for write-settings access first when needed, then storage
      // access, carrying the type code and index through both steps.
      case CONTEXT_MENU_RINGTONE:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings())
            handleStoragePermission(REQUEST_SET_RINGTONE, index);
          else
            handleWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
        }
        break;
      case CONTEXT_MENU_NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings())
            handleStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
          else
            handleWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
        }
        break;
      case CONTEXT_MENU_ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings())
            handleStoragePermission(REQUEST_SET_ALARM_SOUND, index);
          else
            handleWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
        }
        break;
      case CONTEXT_MENU_SHARE:
        if (shareMenuEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(index);
            if (item2 != null) {
              String nowPlaying = buildNowPlayingText(item2);
              // Falls back to the station name when the built text is empty.
              if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to,
                    StationNames.getName(this, currentIndex));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      // Download-and-play builds a PendingIntent that will send PLAY with this index, the playlist
      // id and manager prefix, the title and a nested PendingIntent that reloads the saved
      // playlist, then hands it to the cache service as the autoplay action, directly when bound
      // or inside a DOWNLOAD intent otherwise.
      case CONTEXT_MENU_DOWNLOAD_PLAY_NOW:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from IdGenerator, since PendingIntents
            // with equal intents and the same request code would resolve to the same one and keep
            // the first extras.
            int requestCode = IdGenerator.next();
            Playlist p = playlist;
            String title = item2.title;
            Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            if (p != null)
              playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", p.id);
            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                Audio66596_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
            Intent loadIntent = Audio66596_PlaylistManager.createLoadIntent(this,
                "Audio66596_playlist.json");
            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pi != null) {
              if (audioCacheService != null) {
                audioCacheService.download(item2.uri, false, true, pi);
              } else {
                Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                    null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item2.uri);
                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pi);
                startService(downloadIntent);
              }
              buildEventName();
              getString(R.string.Audio66596_activity_title);
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case CONTEXT_MENU_DOWNLOAD:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item2.uri);
              downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else
              audioCacheService.downloadFile(item2.uri);
          }
        }
        break;
      case CONTEXT_MENU_CANCEL:
        if (playlist != null && audioCacheService != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null)
            audioCacheService.cancelDownload(item2.uri);
        }
        break;
      case CONTEXT_MENU_PLAY:
      case CONTEXT_MENU_PLAY_NOW:
        playTrack(index);
        buildEventName();
        getString(R.string.Audio66596_activity_title);
        break;
      case CONTEXT_MENU_PLAY_PAUSE:
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass()));
        }
        break;
      case CONTEXT_MENU_STOP:
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
        break;
      // Rewind on the service's current track of this playlist seeks the player to 0 and clears
      // its saved cache progress; on any other track only the saved progress is cleared, and only
      // with the cache service bound. The list is redrawn when anything changed.
      case CONTEXT_MENU_RESTART:
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getUri(index), 0);
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            refresh = true;
          }

          if (refresh) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case CONTEXT_MENU_DELETE:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            // Without a bound cache service the deletion is sent as a DELETE intent to
            // AudioCacheService.
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE",
                  null, this.getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", item2.uri);
              startService(deleteIntent);
            } else
              audioCacheService.deleteCachedFile(item2.uri);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    // Every case that breaks out of the switch counts as handled, even when its guards stopped it
    // from doing anything.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcast = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio66596_activity_title);

    // The music controls are inflated into the stub; setting the inflated id to NO_ID lets the
    // inflated layout keep the id it declares itself.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton button;

    button = (ImageButton) findViewById(R.id.prev);
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.next);
    if (button != null)
      button.setOnClickListener(this);

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setOnClickListener(this);

    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);

    // The list uses a LinearLayoutManager kept in layoutManager, which saveListPosition and
    // restoreListPosition read.
    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    boolean gettingTrackInfo;
    // State from a previous instance: a pending lookup item forces gettingTrackInfo so the
    // playlist loads without a max age, and the track info strings come back for the managed
    // dialog the framework shows again.
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
        gettingTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitleText(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    Intent intent = getIntent();
    // Auto-play comes from the launching intent only on a fresh start, so recreation does not play
    // the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstOnLoad = false;
    // If the manager is not already loading, an expandable playlist is requested from it with a
    // max age of 86400000 ms (24 hours), the result arriving as a broadcast, while a plain one is
    // built here from the four resource arrays and shown at once. If it is loading, its broadcast
    // will deliver the playlist, and only the flags and the spinner are set up.
    if (!Audio66596_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio66596_track_types, R.array.Audio66596_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // Ignore the max age while restoring a track info dialog
        loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio66596/playlist_43";
        Playlist.PlaylistExpander expander = builder.fromResources(this,
            R.array.Audio66596_track_files, R.array.Audio66596_track_titles,
            R.array.Audio66596_track_descriptions, R.array.Audio66596_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio66596_track_types, R.array.Audio66596_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio66596_PlaylistManager.isExpanding(this))
        startRefreshProgress();
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Find out current display rotation
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    // -1 takes the control colour from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs are built once per id and kept until removeDialog; onPrepareDialog fills
    // them on each show. Closing the info dialog by OK or cancel clears showingTrackInfo so it is
    // not restored after recreation.
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling the spinner stops the lookup and removes the dialog, so the next request
            // builds a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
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
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing is enabled the share item is always shown in the action bar with its icon;
    // otherwise it is removed.
    if (showShareMenu) {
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

    // Keeps the refresh item only when needRefreshAction is set, and starts the spinner here if a
    // request arrived before the menu existed.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public void onDestroy() {
    // A running lookup is cancelled and the service reference dropped; unbinding already happened
    // in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    boolean processed = true;

    switch (id) {
      case R.id.goto_current_track:
        // This item always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding so refreshPlaylistView can restore it when
        // the expanded playlist arrives.
        saveListPosition();
        expandPlaylist();
        buildEventName();
        getString(R.string.Audio66596_activity_title);
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          processed = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          processed = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          processed = false;
        break;
      case R.id.share:
        // Get the name of the current track
        String nowPlaying = "";
        // Share text prefers the service's now-playing text, unless it is no_track, plus the
        // stream uri for remote items; then the local current item; then the station name.
        if (audioService != null && audioService.hasTrack()) {
          String str = audioService.getNowPlayingText();
          if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track)))
            nowPlaying = getString(R.string.listening_to, str);

          // If the current item is a stream, append its url
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (nowPlaying.length() > 0)
              nowPlaying += " ";
            nowPlaying += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlaying.length() == 0)
          nowPlaying = getString(R.string.listening_to, StationNames.getName(this, currentIndex));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        break;
      case R.id.shuffle_mode_off:
        // processed stays false for both shuffle items, so the superclass handler also runs.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        processed = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        processed = false;
        break;
      case R.id.stop:
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        break;
      default:
        processed = false;
        break;
    }

    return processed || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // The list position is saved whenever the activity leaves the foreground.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Fills the info dialog from the trackInfo fields. Each of the artist, album, year, statistics
    // and description sections has a heading, a line view and a text view that are shown or hidden
    // together, depending on whether the field has text. A missing title shows track_has_no_title.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // Restore the scroll position once the dialog is laid out
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Starts the lookup for pendingTrackItem, choosing the source by item kind: live streams ask
      // for stream statistics, assets are read from the app's assets, and other items are read
      // from their uri. Each path returns right after starting its task; with no pending item the
      // spinner is removed.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream whose uri failed before goes straight to the result dialog with the empty
          // info, which shows the title without statistics.
          if (isNewHtml(item.uri)) {
            pendingTrackItem = item;
            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {
              @Override
              public void onShoutcastInfo(ShoutcastInfo info) {
                showTrackInfoDialog(item, info);
              }

              @Override
              public void onError(String html, int errorCode) {
                // Only codes -3 and -1 keep the failing page's uri; other failures are asked again.
                if (errorCode == -3 || errorCode == -1)
                  lastBadHtml = html;
              }
            });
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          showTrackInfoDialog(item, ShoutcastInfo.empty());
          return;
        }

        pendingTrackItem = item;
        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask((title, album, artist, year) -> showTrackMetadata(item, title, album, artist, year));
          trackInfoTask = task;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Assets live under the playlist folder when one is set: folder "audio" and uri
            // "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          } catch (IOException e) {
            e.printStackTrace();
            // When the asset cannot be opened the dialog still appears, with the item's title and
            // description.
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
          }
          return;
        }

        StreamInfoTask task = new StreamInfoTask((title, album, artist, year) -> showTrackMetadata(item, title, album, artist, year));
        trackInfoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }

      // Nothing to look up: the spinner is removed in a posted runnable rather than while it is
      // still being prepared.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries matching the current shuffle and repeat modes; any repeat mode
    // other than ONE_TRACK and ALL_TRACKS checks the off entry.
    MenuItem item1 = menu.findItem(R.id.shuffle_mode);
    if (item1 != null) {
      SubMenu sub = item1.getSubMenu();
      if (sub != null) {
        MenuItem item2 = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item2 != null)
          item2.setChecked(true);
      }
    }

    item1 = menu.findItem(R.id.repeat_mode);
    if (item1 != null) {
      SubMenu sub = item1.getSubMenu();
      if (sub != null) {
        int which = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            which = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            which = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item2 = sub.findItem(which);
        if (item2 != null)
          item2.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // The request code is the sound type that handleStoragePermission passed in; an empty result
    // array means the prompt was dismissed, and a denial sets nothing.
    switch (requestCode) {
      case REQUEST_SET_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case REQUEST_SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case REQUEST_SET_ALARM_SOUND: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The parked request is cleared for every code, including codes handled by the superclass.
    pendingSetType = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning to a stopped activity re-reads the manager's status for expandable playlists:
    // EXPANDED expands again, SAVED reloads with a 24-hour limit, and other statuses leave the
    // current playlist alone.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio66596_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED)
        loadPlaylistWithMaxAge(86400000L);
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
    // Marks that the instance is being carried over a configuration change; onPause clears the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Keys here must match the reads in onCreate, including "LastBad7Html" and "GettingTrackInfo".
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the live view only while the dialog is showing; otherwise no
    // offset is written and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View control = trackInfoView.findViewById(R.id.scrollview);
      if (control != null) {
        trackInfoScrollY = control.getScrollY();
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
  public void onStart() {
    super.onStart();

    // The player type is read fresh on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with a START intent carrying player type 0 unless a bind is done or in flight;
    // onServiceConnected finishes the setup.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("com.brirotec.touba.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered with the local broadcast manager only when its field is null,
    // and onStop unregisters and clears it, so registrations do not pile up across start and stop
    // cycles.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.brirotec.touba.broadcast.STATE_CHANGED");
      filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
      filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
      filter.addAction("com.brirotec.touba.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcast.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcast.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.brirotec.touba.Audio66596.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.brirotec.touba.Audio66596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.brirotec.touba.Audio66596.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.brirotec.touba.Audio66596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.brirotec.touba.Audio66596.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcast.registerReceiver(playlistManagerReceiver, filter);
    }

    // Refreshes the controls with whatever service reference is held; onServiceConnected calls it
    // again once bound.
    updateMusicControls();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Save an expandable playlist unless a save is already in progress
    if (playlistExpandable &&
        !Audio66596_PlaylistManager.isSaving(this))
      savePlaylistState();

    if (playlistCacheTask != null) {
      playlistCacheTask.cancel(true);
      playlistCacheTask = null;
    }

    // Each service is unbound only if bound, and the flags are cleared so the next onStart binds
    // again.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcast.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcast.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // View references are dropped so the next start looks them up again, and the refresh spinner
    // stops.
    trackTitleView = null;

    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Handles ringtone broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // A missing type extra defaults to 1, RingtoneManager.TYPE_RINGTONE, so getSoundTypeName
      // gets a known type from this default.
      int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
      if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
        showToast(getString(R.string.sound_set, getSoundTypeName(type)));
      } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
        showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
      }
    }
  }

  /**
   * Handles playlist manager broadcasts.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.brirotec.touba.Audio66596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // restartPlayback is computed against the old playlist before it is replaced: true when
        // the service exists and either holds no playlist or holds the same playlist as the
        // activity. Example: a null service gives false, and so does a service on a different
        // playlist.
        boolean restartPlayback = !(audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

        // Keep the current modes, otherwise they would be reset in the newly loaded playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Modes are read before the swap, preferring the stored preferences, and written into the
        // new playlist.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist p = Audio66596_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // selectPlaylistIfCurrent carries the service's current track into the new instance
          // before the list is redrawn and the playlist saved.
          selectPlaylistIfCurrent(playlist);
          refreshPlaylistView();
          updateModeIcons();

          savePlaylistState();
          // When the service was free or on this playlist, it switches to the new instance from
          // the start position.
          if (restartPlayback) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updateMusicControls();
          if (audioService != null && isPlaylistPlaying() &&
              audioService.getState() == AudioService.PlaybackState.Paused)
            startTitleBlink();
        }
      } else if ("com.brirotec.touba.Audio66596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A load that ends with PLAYLIST_NOT_LOADED falls back to expanding the playlist from the
        // resource arrays.
        expandPlaylist();
      } else if ("com.brirotec.touba.Audio66596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, except no save is started here, since the expand request
        // already asked for SAVE_AFTER_EXPANDING; the spinner stops whether or not a playlist
        // arrived.
        boolean restartPlayback = !(audioService == null ||
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

        // Keep the current modes, otherwise they would be reset in the newly expanded playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist p = Audio66596_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          selectPlaylistIfCurrent(playlist);
          refreshPlaylistView();
          updateModeIcons();

          if (restartPlayback) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshProgress();
      } else if ("com.brirotec.touba.Audio66596.PlaylistManager.broadcast.ERROR".equals(action)) {
        String value = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
        if (value != null) {
          // The status string must name a PlaylistStatus constant or valueOf throws; only
          // ERROR_EXPANDING is acted on, by stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status) {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles broadcasts from the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts while the service holds another playlist are ignored, so the controls only
      // follow this playlist's playback.
      if (!isPlaylistPlaying())
        return;

      if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.brirotec.touba.extra.STATE");
        intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

        // Preparing shows the new title, the pause button and a zeroed position; Stopped clears
        // the position and blanks the title unless it reads no_track; Playing refreshes all
        // controls, which restarts position polling; Paused shows play and blinks the time. The
        // list is redrawn after each state broadcast.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null)
              setTrackTitleText(audioService.getNowPlayingText());

            updatePlayPauseButtons(true);

            resetTitleBlink();

            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();

            updatePlayPauseButtons(false);
            resetTitleBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitleText("");
            break;
          case Playing:
            updateMusicControls();

            updatePlayPauseButtons(true);

            resetTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
        // Example: with the service stopped and the title showing a track name, incoming text
        // results in an empty title; with no_track showing, the incoming text replaces it. Empty
        // or missing text shows no_track.
        if (title != null && title.length() != 0) {
          // A late text for a stopped player does not replace the shown status
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
            title = "";
        } else {
          title = getString(R.string.no_track);
        }

        setTrackTitleText(title);
      } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitleText(message);
      }
    }
  }

  /**
   * Brings the cache states of the playlist items in line with the cached files and the
   * playback state of the audio service.
   */
  final class PlaylistCacheTask extends AsyncTask {
    /**
     * Set before execute; the background pass reads the activity's playlist and services through
     * it.
     */
    Audio66596 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      // Without a bound cache service or a playlist nothing is checked and the result is false.
      if (playlist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // For a playlist the service is not playing, items are compared against
          // AudioItem.empty() instead of a real current item.
          AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked before each item so cancel stops the pass between items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)
              continue;

            String url = item.uri;
            boolean isCurrentTrack = item.isSameAs(currentItem);

            if (activity.audioCacheService.hasCacheEntry(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              // Reconciles the downloaded flag with the disk: a flagged entry whose file is gone
              // or whose cache is disabled loses the flag; an entry in state DOWNLOADED without
              // the flag gets it if the file exists, or falls back to NONE.
              if (cacheItem.downloaded) {
                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                  activity.audioCacheService.setDownloaded(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                  activity.audioCacheService.setDownloaded(url, true);
                else
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

                changed = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // With auto-download on, queued downloadable items that are not live streams start
              // downloading; a PLAYING or STREAMING mark on anything but the service's current
              // track of this playlist becomes STOPPED.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream())
                  activity.audioCacheService.downloadFile(item.uri);
              } else if ((state == CacheItem.CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING) &&
                  (!currentPlaylist || !isCurrentTrack)) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The current track takes STREAMING or PLAYING while playing and PAUSED while paused;
            // in any other service state its entry is left alone and the loop moves on.
            if (currentPlaylist && isCurrentTrack) {
              CacheItem.CacheState newState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming())
                  newState = CacheItem.CacheState.STREAMING;
                else
                  newState = CacheItem.CacheState.PLAYING;
              } else if (activity.audioService.isPaused()) {
                newState = CacheItem.CacheState.PAUSED;
              } else
                continue;

              activity.audioCacheService.setStatus(url, newState);
              changed = true;
            }
          }
        } else {
          // Without the audio service only the downloaded flag is reconciled, by the same rules as
          // above; no playback states are touched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)
              continue;

            String url = item.uri;

            if (activity.audioCacheService.hasCacheEntry(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.downloaded) {
                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                  continue;
                activity.audioCacheService.setDownloaded(url, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  continue;
                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                  activity.audioCacheService.setDownloaded(url, true);
                else
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
              }
              changed = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      // The flag tells onPostExecute whether the list needs redrawing.
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Runs on the main thread; a cancelled pass or one that changed nothing leaves the list as
      // is.
      if (!isCancelled() && changed && activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
