/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * steers a bound AudioService for playback and an AudioCacheService for downloaded copies.
 * Playback commands go to the player service as started-service intents. The UI learns of state,
 * position, title and error changes through LocalBroadcastManager receivers that are registered in
 * onStart and removed in onStop. Playlists loaded, saved or expanded by Audio67526_PlaylistManager
 * arrive by broadcast and pass through syncServicePlaylist before the list is refreshed. A
 * PlaylistCacheTask lines cache entries up with files on disk and with the player's current item,
 * while shuffle and repeat choices persist in shared preferences.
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

public class Audio67526
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  /**
   * Group ids 1 to 3 also serve as permission request codes. requestStorageAndSet and
   * onRequestPermissionsResult switch on these same values to pick the ringtone type, so they must
   * stay distinct from the numeric groups 11 to 19 that onCreateItemContextMenu uses for cache and
   * playback items.
   */
  private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
  private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_GROUP_RINGTONE = 1;
  private static final int CONTEXT_GROUP_SHARE = 4;
  private static final int CONTEXT_GROUP_TRACK_INFO = 6;
  private static boolean enabled = true;
  /**
   * Static, so every instance of the screen, including one re-created after rotation, asks the
   * same gate in shouldShowAds.
   */
  private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
  private int backgroundColor;
  /**
   * Last text passed to setTrackTitle. updatePlaybackUi and the service receiver compare it with
   * the no_track string to decide whether a newer title may replace it, and it is saved and
   * restored across re-creation.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver serviceReceiver;
  /**
   * True only between cacheConnection connecting and onStop unbinding. onStart binds again while
   * it is false, and onStop unbinds only while it is true.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * At most one reconciliation pass is kept: syncCache cancels the previous task before starting a
   * new one, and onStop cancels and clears it.
   */
  private PlaylistCacheTask cacheTask;
  /**
   * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
   * reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Contents of the track info dialog. showTrackInfo fills them, onSaveInstanceState saves them,
   * and onCreate restores them so dialog 2 can be rebuilt after re-creation. onPrepareDialog hides
   * each section whose string is null or empty.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched behind progress dialog 3. It is saved as GettingTrackInfo,
   * and its presence after a restore makes onCreate load the playlist with a max age of 0.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
   * showTrackInfo clears it once a result is shown.
   */
  TrackInfoTask pendingTask;
  /**
   * Uri checked by isDifferentFromLastHtml. A live stream whose uri equals it skips the metadata
   * fetch and shows empty shoutcast info. Being volatile, a write from any thread is seen by the
   * next read.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable reports that the track resources need expanding. Only such
   * playlists are loaded from and saved to Audio67526_playlist.json, re-expanded on restart and
   * given a refresh menu item.
   */
  private boolean expandable;
  private boolean autoPlayPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null whenever the options menu has no refresh item. stopRefreshing and startRefreshing act on
   * it only when it is set.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it through
   * stopRefreshing, and it is saved as StartProgressWhenActionReady.
   */
  private boolean refreshSpinning;
  /**
   * Controls whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
   * playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it, and
   * onPrepareDialog fills the view only while it is true.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaybackTimer playbackTimer;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Index passed to StationNames.getName when share text comes out empty.
   */
  int playingIndex = -1;
  /**
   * Ringtone request carried across the permission dialog and the settings round trip. A value of
   * -1 in both fields means nothing is pending, and each path that ends the request resets both.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionIndex = -1;
  /**
   * One reused toast, so quick successive messages replace each other on screen instead of
   * queueing.
   */
  private Toast statusToast = null;
  /**
   * Tints for the control strip. iconColor colors buttons and time texts, and accentColor colors
   * inactive shuffle and repeat states. applyColorTheme recomputes both.
   */
  private int iconColor = -536870913;
  private int accentColor = -536870913;
  
  /**
   * serviceBinding stops onStart and playTrack from issuing a second bind while one is in flight.
   * onStop resets both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  
  /**
   * Switches for optional actions. onCreateItemContextMenu and onCreateOptionsMenu add items only
   * when a switch is set, and onContextItemSelected checks the switch again before acting.
   */
  private boolean showRingtoneAction = true;
  private boolean showNotificationAction = true;
  private boolean showAlarmAction = true;
  private boolean showShareContextItem = true;
  private boolean showShareAction = true;
  
  /**
   * Phase of the elapsed-time blink, flipped on each titleBlinker tick.
   */
  private boolean titleBlinkOn = false;
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * Created with the activity on the main thread, so runnables posted by showTrackInfo and
   * onPrepareDialog run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
   * consumed once, by onServiceConnected or refreshList, whichever first has both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * On connection, takes the service from the binder and redraws the controls. It then either
   * gives the service this playlist when the service has none, or adopts the service's instance
   * when both describe the same playlist, so list and player share one object and one current
   * index. Any pending auto-play runs last, after the playlist is settled.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // A paused session of this playlist resumes the blinking time label that a new activity
      // instance would otherwise lack.
      if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused) && (titleBlinker != null)) { titleBlinker.start(); }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty or missing service playlist is filled with ours. Auto-play is turned off so
        // handing over a list does not start sound.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          // Adopting the service's object keeps shuffle order, current index and playback state
          // consistent between the list rows and the player.
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
        }
        // An explicit track from the launching intent wins over the generic play-first-track
        // request. Both flags are cleared so the request fires only once.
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
      // Icons are redrawn from the effective modes, which prefer saved preferences and fall back
      // to the playlist or the service.
      updateShuffleIcon(getEffectiveShuffleMode());
      updateRepeatIcon(getEffectiveRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      serviceBound = false;
    }
  };
  
  /**
   * When the cache service binds, it is pointed at audio_cache.dat and this screen's own cache
   * file is prefetched. A reconciliation pass then runs so list rows show accurate download
   * states.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.prefetch("Audio67526_cache.dat");
      syncCache();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      cacheBound = false;
      playbackTimer = null;
    }
  };
  
  /**
   * Blinks the elapsed-time label, not the title: each tick flips currentTimeView between visible
   * and invisible. It starts when the service reports Paused, and stopTitleBlink stops it and
   * leaves the label visible.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (titleBlinkOn) { currentTimeView.setVisibility(View.VISIBLE); } else { currentTimeView.setVisibility(View.INVISIBLE); }
        titleBlinkOn = (!titleBlinkOn);
      }
    }
  });
  /**
   * Copies the service position into the seek bar and time label, then reschedules itself one
   * second later only while the service reports playing, so the loop ends on its own after a pause
   * or stop. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000L); }
      }
    }
  };
  
  // Shows the refresh progress, or remembers to do so once the menu item exists.
  private void stopRefreshing()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshSpinning = false;
    }
    else
    {
      // No menu item yet, so the request is parked. onCreateOptionsMenu sees refreshSpinning and
      // calls back here once the refresh item exists.
      refreshSpinning = true;
    }
  }
  
  // Ends the refresh progress.
  private void startRefreshing()
  {
    if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null); }
    
    // Cleared even without a menu item, so a menu created later does not bring the spinner back.
    refreshSpinning = false;
  }
  
  /**
   * Rebuilds the control strip from the service. When the service holds this playlist, it enables
   * seeking, sets the bar's max to the duration in milliseconds, shows position and total time,
   * and starts progressUpdater if playing. Otherwise every control returns to the empty no_track
   * state. The seek bar is looked up again on each call because onStop clears the field.
   */
  private void updatePlaybackUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService != null) && (isCurrentPlaylistPlaying()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when none is cached, none is set, or it still reads
          // no_track, so a title or error set by a broadcast is not overwritten.
          if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) { setTrackTitle(audioService.getNowPlayingText()); }
          int millis = audioService.getPosition();
          if (millis != -1)
          {
            seekBar.setProgress(millis);
            setCurrentTimeText(TimeFormatter.format(millis));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          millis = audioService.getDuration();
          // A duration of -1 from the service is shown as 0:00 rather than formatted.
          setTotalTimeText(millis != -1 ? TimeFormatter.format(millis) : "0:00");
          if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000L); }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Only user drags act. The service seeks only while it holds this playlist, but the time
        // label follows the thumb in every case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isCurrentPlaylistPlaying()) { audioService.seekTo(progress); }
              
              final String timeString = TimeFormatter.format(progress);
              setCurrentTimeText(timeString);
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
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        
        // Rows are redrawn against the reset state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
    }
  }
  
  /**
   * The playlist reaches the manager through its static setCurrentPlaylist slot, not through the
   * intent, so the slot must be filled before startService. The intent carries only the SAVE
   * action and the file name.
   */
  private void savePlaylist()
  {
    Intent serviceIntent = new Intent("com.brirotec.touba.Audio67526.PlaylistManager.action.SAVE", null, this, Audio67526_PlaylistManager.class);
    serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67526_playlist.json");
    Audio67526_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }
  
  private void stopTitleBlink()
  {
    // Does nothing until the time view has been found. Once stopped, the label is forced visible,
    // since the blinker may have left it hidden.
    if ((titleBlinker != null) && (currentTimeView != null))
    {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Builds share text as title followed by the non-empty parts of album, artist and year in
   * parentheses, then appends the uri for remote items. With no title it uses the uri alone. For
   * example, title Song, artist Band, year 1999 and no album give "Song (Band, 1999)", and a
   * remote item adds " " plus its uri. The result is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        String metadata = "";
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          metadata = title + " (";
          if (hasAlbum)
          {
            metadata += album;
            if (hasArtist)
            {
              metadata += ", ";
              metadata += artist;
            }
            if (hasYear)
            {
              metadata += ", ";
              metadata += year;
            }
          }
          else
          {
            if (hasArtist)
            {
              metadata += artist;
              if (hasYear)
              {
                metadata += ", ";
                metadata += year;
              }
            }
            else
            {
              if (hasYear) { metadata += year; }
            }
          }
          metadata += ")";
        }
        else
        {
          metadata = title;
        }
        if (item.isRemote()) { text = (metadata.length() > 0 ? metadata + " " : metadata) + item.uri; } else { text = metadata; }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) { text = item.uri; }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Asks the manager service to load the saved JSON playlist, sending freshnessWindowMs as
   * MAX_AGE_MILLISECS. Callers here pass 0 or 86400000, which is 24 hours. The answer returns as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
   */
  private void loadPlaylist(long freshnessWindowMs)
  {
    Intent serviceIntent = new Intent("com.brirotec.touba.Audio67526.PlaylistManager.action.LOAD", null, this, Audio67526_PlaylistManager.class);
    serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67526_playlist.json");
    serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessWindowMs);
    startService(serviceIntent);
  }
  
  /**
   * The pending fetch is cleared at once, and all dialog work is posted to the main handler. For a
   * stream with shoutcast data, the title becomes the item title, a blank line and the song title,
   * and a five-line block holds status, listener counts and bitrate. Artist, album and year are
   * reset to empty, so onPrepareDialog hides those sections.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    pendingTask = null;
    pendingItem = null;
    
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Discards the progress dialog so a later track info request builds a fresh one.
          removeDialog(3);
          
          String shoutcastText = "";
          String lineSeparator = System.getProperty("line.separator");
          // ShoutcastInfo.empty() is compared by identity as a no-data marker, so only real
          // results fill the shoutcast section.
          if ((info != null) && (info != ShoutcastInfo.empty()))
          {
            if (info.getSongTitle().length() > 0) { trackInfoTitle = (item.title + lineSeparator + lineSeparator + info.getSongTitle()); } else { trackInfoTitle = item.title; }
            
            // A status of 0 reads as offline, and any other value as online.
            String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            
            shoutcastText = status + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Opens dialog 2, whose onPrepareDialog pass copies the fields set above into the view.
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Active shuffle keeps its drawable and takes iconColor. Sequential and any other mode reset to
   * the shuffle drawable in accentColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      switch (mode)
      {
        case SHUFFLE: 
          shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL: 
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default: 
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Applies the mode to both the local and the service playlists, then stores it under
   * PLAYLIST_MODE and shows the message if one is given. Turning shuffle on reshuffles the local
   * list first. The service copy is reshuffled only if its order differs from the local one or
   * there is no local list.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String statusMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
      if ((newMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(newMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", newMode.name());
        // commit writes synchronously, so the next getSavedShuffleMode call already sees the new
        // value.
        editor.commit();
      }
    }

    if ((statusMessage != null) && (statusMessage.length() > 0)) {
      showToast(statusMessage);
    }
  }
  
  /**
   * Repeat one swaps in its own drawable in iconColor, repeat all uses the standard drawable in
   * iconColor, and off or any other value uses the standard drawable in accentColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (mode)
      {
        case ALL_TRACKS: 
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK: 
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF: 
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default: 
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Unlike shuffle, the repeat mode goes to the service through setRepeatMode rather than through
   * its playlist. It then lands on the local playlist and is saved under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String statusMessage)
  {
    if (audioService != null) { audioService.setRepeatMode(newRepeatMode); }
    if (playlist != null) { playlist.repeatMode = newRepeatMode; }
    updateRepeatIcon(newRepeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", newRepeatMode.name());
        editor.commit();
      }
    }
    if ((statusMessage != null) && (statusMessage.length() > 0)) { showToast(statusMessage); }
  }
  
  /**
   * Both buttons share one listener that tells them apart by the which argument. The cancel
   * listener covers dismissal by back press or touching outside.
   */
  private void showConfirmDialog(final String prompt, final DialogInterface.OnClickListener yesNoListener, final DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(Audio67526.this).setMessage(prompt).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create().show();
  }
  
  private void updatePlayPauseButtons(boolean playing)
  {
    // The paused look is forced unless the service holds this screen's playlist, so playback of
    // another list never shows a pause button here. Exactly one of the two buttons is visible
    // afterwards.
    playing = (playing) && (isCurrentPlaylistPlaying());
    if (playButton == null) { playButton = ((ImageButton)findViewById(R.id.play)); }
    if (playButton != null)
    {
      if (playing) { playButton.setVisibility(View.GONE); } else { playButton.setVisibility(View.VISIBLE); }
    }
    if (pauseButton == null) { pauseButton = ((ImageButton)findViewById(R.id.pause)); }
    if (pauseButton != null)
    {
      if (playing) { pauseButton.setVisibility(View.VISIBLE); } else { pauseButton.setVisibility(View.GONE); }
    }
  }
  
  private boolean cachedFileExists(String fileName)
  {
    // False without a bound cache service or a file name. Otherwise it checks the disk at the path
    // the service maps the name to.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getFilePath(fileName)).exists());
  }
  
  private boolean isDifferentFromLastHtml(String uri)
  {
    // False for a null uri, so a missing stream address never starts a metadata fetch.
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  /**
   * Remembers the request first, so a permission callback can finish it. Without
   * WRITE_EXTERNAL_STORAGE it asks for the permission, showing a rationale dialog first when
   * Android says one is due, and the answer arrives in onRequestPermissionsResult with requestCode
   * as the group id. With the permission already granted, groups 1, 2 and 3 map straight to
   * ringtone, notification and alarm types, and the pending state is cleared.
   */
  private void requestStorageAndSet(int requestCode, int position)
  {
    pendingPermissionType = requestCode;
    pendingPermissionIndex = position;
    
    int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // The stored type doubles as the request code, so onRequestPermissionsResult can map
              // it back to a sound type.
              ActivityCompat.requestPermissions(Audio67526.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType); break;
            default:
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionType = -1;
              pendingPermissionIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      switch (requestCode)
      {
      case CONTEXT_GROUP_RINGTONE: 
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case CONTEXT_GROUP_NOTIFICATION_SOUND: 
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case CONTEXT_GROUP_ALARM_SOUND: 
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingPermissionType = -1;
      pendingPermissionIndex = -1;
    }
  }
  
  // Hands the loaded playlist to the service, keeping the service's current track where it can be found.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // The service's current index is trusted only if it still points at the service's current
        // item. Otherwise that item is searched in the new list, first by equality and then by
        // uri. For example, if the service's item now sits at 7 in the new list, the new list's
        // index becomes 7, and a result of -1 leaves its index alone.
        Playlist.sync();
        if (!servicePlaylist.matches(playlist))
        {
          // A new list that isSamePlaylist does not match is not handed over, so the service keeps
          // whatever it is playing.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) { return; }
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) { index = newPlaylist.indexOfUri(currentItem.uri); }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) { newPlaylist.setCurrentIndex(index); }
        }
        // The new list takes on the service's current playback state, so rows drawn from it show
        // what the player is doing.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      // startPosition is reset each time a playlist is handed to the service, here and at every other
      // setPlaylist call in this class.
      audioService.startPosition = 0;
    }
  }
  
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (statusToast == null) { statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
      if (statusToast != null)
      {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }
  
  /**
   * Needed where writing system settings requires a user grant in Settings. A positive answer
   * opens MANAGE_WRITE_SETTINGS for this package with request code 50, and onActivityResult then
   * resumes with the storage step. Declining or cancelling clears the pending request.
   */
  private void requestWriteSettings(int requestCode, int position)
  {
    pendingPermissionType = requestCode;
    pendingPermissionIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.brirotec.touba"));
          startActivityForResult(intent, 50); break;
        default:
        case DialogInterface.BUTTON_NEGATIVE:
          pendingPermissionType = -1;
          pendingPermissionIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
      }
    });
  }
  
  private void setTotalTimeText(String text)
  {
    // The view is looked up once and cached. Nothing happens if the layout lacks it.
    if (totalTimeView == null) { totalTimeView = ((TextView)findViewById(R.id.time_total)); }
    if (totalTimeView != null) { totalTimeView.setText(text); }
  }
  
  /**
   * A value of -1 takes iconColor from the toolbar theme's text color, and any other value is used
   * as given. When the theme lacks toolbar_theme, -1 leaves iconColor unchanged. accentColor
   * starts equal to iconColor and becomes the theme's secondary text color when the theme exists.
   * Play, pause, previous, next and the texts get iconColor, while the shuffle and repeat
   * indicators get accentColor.
   */
  private void applyColorTheme(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    }
    else
    {
      iconColor = color;
    }
    accentColor = iconColor;
    
    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
    }
    ImageView button = (ImageView)findViewById(R.id.play);
    if (button != null) { button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
    button = (ImageView)findViewById(R.id.pause);
    if (button != null) { button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) { textView.setTextColor(iconColor); }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) { textView.setTextColor(iconColor); }
    button = (ImageView)findViewById(R.id.prev);
    if (button != null) { button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
    button = (ImageView)findViewById(R.id.next);
    if (button != null) { button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN); }
    button = (ImageView)findViewById(R.id.indicator_shuffle);
    if (button != null) { button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
    button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) { button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) { textView.setTextColor(iconColor); }
  }
  
  /**
   * Checks in order before handing off: mounted external storage, a playlist, a valid index, a
   * non-live item, and a phone-capable device when a ringtone is asked for. Each failure shows a
   * long toast. The write itself runs in SetRingtoneService, whose outcome returns through
   * SetRingtoneReceiver.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType)
  {
    if (!isStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }
    else if (playlist != null)
    {
      AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (selectedItem != null)
      {
        if (selectedItem.type.isLiveStream())
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
        else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", selectedItem);
          ringtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneIntent);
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
  
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) { currentTimeView = ((TextView)findViewById(R.id.time_current)); }
    if (currentTimeView != null) { currentTimeView.setText(text); }
  }
  
  /**
   * The local index moves even if the adapter yields no item, but then nothing else happens.
   * Otherwise the whole playlist goes to the service with auto-play off, and the play action
   * carries TRACK_INDEX. When unbound, the same intent is used to bind so onServiceConnected
   * redraws the controls. When bound, they are redrawn now.
   */
  private void playTrack(int index)
  {
    if (playlist != null) { playlist.setCurrentIndex(index); }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item == null) { return; }
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
      startService(serviceIntent);
      // Clearing the cached title view makes updatePlaybackUi replace the title with the service's
      // now-playing text.
      titleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }
  
  private void setTrackTitle(String title)
  {
    // Saved even when no title view exists, so the text survives into saved state and later
    // comparisons.
    statusText = title;
    if (titleView == null) { titleView = ((TextView)findViewById(R.id.track_title)); }
    if (titleView != null) { titleView.setText(title); }
  }
  
  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other value.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resourceId = 0;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_ALARM: 
      resourceId = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE: 
      resourceId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      resourceId = R.string.notification_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resourceId);
  }
  
  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Rebuilds the playlist from the track resource arrays in the manager service. A playlist
   * carrying only key, modes and id is parked in the manager's static slot first.
   * SAVE_AFTER_EXPANDING asks the manager to write the JSON file too, and the PLAYLIST_EXPANDED or
   * ERROR broadcast later removes the spinner that stopRefreshing shows here.
   */
  private void expandPlaylist()
  {
    Intent serviceIntent = new Intent("com.brirotec.touba.Audio67526.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio67526_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio67526/playlist_12";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getEffectiveShuffleMode();
    builder.repeatMode = getEffectiveRepeatMode();
    builder.playlistId = getClass().getName();
    Playlist temporaryPlaylist = builder.build();
    Audio67526_PlaylistManager.setCurrentPlaylist(temporaryPlaylist);
    serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67526_track_files);
    serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67526_track_titles);
    serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67526_track_descriptions);
    serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67526_track_types);
    serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67526_playlist.json");
    serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    stopRefreshing();
  }
  
  // Restarts the pass that lines the cache entries up with the files and the player.
  private void syncCache()
  {
    // Cancelling with interruption lets a running pass stop at its next isCancelled check, and its
    // onPostExecute is then skipped.
    if (cacheTask != null) { cacheTask.cancel(true); }
    cacheTask = new PlaylistCacheTask();
    cacheTask.activity = this;
    cacheTask.execute();
  }
  
  /**
   * Installs the adapter on the first call and swaps the playlist into it afterwards. It then
   * scrolls to the saved row and restarts cache reconciliation. Auto-play fires only if the
   * service is stopped, or paused on a different playlist, so an ongoing session of this list is
   * not restarted. The request is consumed either way.
   */
  private void refreshList()
  {
    if (recyclerView == null) { return; }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67526));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) { adapter.setPlaylist(playlist); }
    }
    restoreListPosition();
    syncCache();
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) { return; }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  private SharedPreferences getPrefs()
  {
    // Shared preference file for repeat and shuffle modes, separate from the activity-private
    // preferences used for list position.
    SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    return prefs;
  }
  
  /**
   * The saved value wins whenever preferences exist, because getSavedRepeatMode defaults to OFF
   * rather than null. The playlist and service fallbacks apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode getEffectiveRepeatMode()
  {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null)
    {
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
  
  private Playlist.ShuffleMode getEffectiveShuffleMode()
  {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null)
    {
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
  
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    }
    return repeatMode;
  }
  
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // Same rule as for repeat mode: the default is SEQUENTIAL, and an unknown stored name
      // throws.
      shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
    }
    return shuffleMode;
  }
  
  private void restoreListPosition()
  {
    // Activity-private preferences, distinct from the shared AudioActivity file. listIndex
    // defaults to row 0.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) { layoutManager.scrollToPosition(index); }
    }
  }
  
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // NO_POSITION, when no row is fully visible, is stored as 0. The playerState and
      // currentTrack keys are written alongside but not read back in this class.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) { index = 0; }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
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
  
  private boolean isCurrentPlaylistPlaying()
  {
    // True whenever the service holds a playlist that isSamePlaylist with this one, whatever its
    // playback state. Most UI updates and every service broadcast are gated on it.
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Below Android M no grant is needed, so it reports true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as phone-capable. Only an explicit PHONE_TYPE_NONE hides
    // or refuses ringtones.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private static boolean isStorageMounted()
  {
    // Compares against the MEDIA_MOUNTED string, so read-only or removed storage counts as
    // unavailable.
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }
  
  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio67526_activity_title);
  }
  
  @Override
  protected final void applyColors(int backgroundColor, int accentColor)
  {
    // A background of -1 leaves the strip unchanged. The accent argument becomes the icon color in
    // applyColorTheme.
    if (backgroundColor != -1)
    {
      this.backgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.backgroundColor);
      }
    }
    applyColorTheme(accentColor);
  }
  
  @Override
  protected final boolean shouldShowAds()
  {
    return adGate.isAllowed(this, "none");
  }
  
  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a row no longer bound, are ignored.
    if (position < 0) { return; }
    playTrack(position);
    eventName();
    getString(R.string.Audio67526_activity_title);
  }
  
  /**
   * Item ids carry the row position and group ids carry the action, so onContextItemSelected reads
   * the position from getItemId and dispatches on getGroupId. Track info always comes first for a
   * real item. Cache actions need a bound cache service and a downloadable, non-live item. Rewind
   * is added with those cache actions.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist == null) { return; }
    if (!playlist.isValidIndex(position)) { return; }
    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      // Cache entries follow the item's copy: play or delete it, cancel it while it downloads,
      // otherwise stream or download it.
      if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream())
      {
        CacheItem cacheItem = cacheService.getItem(item.uri);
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
        // Pause and stop are offered only for the service's current row of this playlist, and
        // pause only while it plays.
        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          if (audioService.isPlaying()) { menu.add(16, position, 0, R.string.audio_context_menu_pause); }
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
      }
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // Sound actions are added even when the item is null, after the generic header.
    if ((showRingtoneAction) && (hasTelephony())) { menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); }
    if (showNotificationAction) { menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound); }
    if (showAlarmAction) { menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound); }
    if (showShareContextItem) { menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share); }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio67526_activity_title);
    
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with its own id instead of the stub's.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null) { playButton = ((ImageButton)findViewById(R.id.play)); }
    if (playButton != null) { playButton.setOnClickListener(this); }
    if (pauseButton == null) { pauseButton = ((ImageButton)findViewById(R.id.pause)); }
    if (pauseButton != null) { pauseButton.setOnClickListener(this); }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) { button.setOnClickListener(this); }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) { button.setOnClickListener(this); }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) { button.setOnClickListener(this); }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) { button.setOnClickListener(this); }
    
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // The layout must provide R.id.recycler, since later code uses recyclerView without checking
    // it.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key string must match the one written in onSaveInstanceState exactly.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingItem != null) { gettingTrackInfo = true; }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) { setTrackTitle(statusText); }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // Auto-play is read only on a fresh launch, so re-creation after rotation does not start a
    // track again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // While the manager is already loading, no new load starts and the coming broadcast delivers
    // the playlist. A fresh start then only recomputes expandable, and it requests the spinner if
    // an expansion is running.
    if (!Audio67526_PlaylistManager.isLoading(this))
    {
      expandable = Playlist.isExpandable(this, R.array.Audio67526_track_types, R.array.Audio67526_track_files);
      if (expandable)
      {
        refreshNeeded = true;
        // A max age of 0 is used while track info is shown or being fetched, and 86400000, which
        // is 24 hours, otherwise.
        long maxAge = ((showingTrackInfo) || (gettingTrackInfo)) ? 0L : 86400000L;
        loadPlaylist(maxAge);
      }
      else
      {
        // A non-expandable list is built synchronously from the resource arrays with the saved
        // modes, so no manager broadcast is involved.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio67526/playlist_12";
        builder = builder.fromResources(this, R.array.Audio67526_track_files, R.array.Audio67526_track_titles, R.array.Audio67526_track_descriptions, R.array.Audio67526_track_types);
        
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.playlistId = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null) { refreshNeeded = expandable = Playlist.isExpandable(this, R.array.Audio67526_track_types, R.array.Audio67526_track_files); }
      
      if (Audio67526_PlaylistManager.isExpanding(this)) { stopRefreshing(); }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) { rotation = display.getRotation(); }
    // Theme defaults come first. applyColors may replace them later with explicit colors.
    applyColorTheme(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    // Dialog 2 is the track info view. OK and cancel both clear showingTrackInfo, so it is not
    // reopened after re-creation.
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is the indeterminate progress shown while metadata is fetched. Cancelling it stops
    // the task, forgets the item and discards the dialog.
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (pendingTask != null)
          {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;
    default: 
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes only from requestWriteSettings. With the grant, the stored request
    // continues to the storage permission step, and without it the request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) { requestStorageAndSet(pendingPermissionType, pendingPermissionIndex); }
      }
      else
      {
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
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
    saveListPosition();
    retainingConfig = false;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists re-read the manager's status on restart. EXPANDED triggers a new
    // expansion, and SAVED a reload with a 24-hour max age.
    if (expandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio67526_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and player type 0. serviceBinding prevents a second bind before
    // the connection callback.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Binding the cache service starts its connection callback, which runs the first
    // reconciliation pass.
    if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }
    if (serviceReceiver == null)
    {
      // Registered through LocalBroadcastManager, so only broadcasts sent in this process arrive.
      // Each receiver is created once and cleared in onStop.
      IntentFilter actionFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
      actionFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
      actionFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
      actionFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
      actionFilter.addAction("com.brirotec.touba.broadcast.ERROR");
      actionFilter.addCategory("android.intent.category.DEFAULT");
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) { broadcastManager.registerReceiver(serviceReceiver, actionFilter); }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter actionFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
      actionFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
      actionFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) { broadcastManager.registerReceiver(ringtoneReceiver, actionFilter); }
    }
    if (playlistReceiver == null)
    {
      IntentFilter actionFilter = new IntentFilter("com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_LOADED");
      actionFilter.addAction("com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      actionFilter.addAction("com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_SAVED");
      actionFilter.addAction("com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      actionFilter.addAction("com.brirotec.touba.Audio67526.PlaylistManager.broadcast.ERROR");
      actionFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) { broadcastManager.registerReceiver(playlistReceiver, actionFilter); }
    }
    // Draws the controls now, before any connection callback, using whatever service reference is
    // still held.
    updatePlaybackUi();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // Expandable playlists are written back to JSON unless the manager is already saving.
    if ((expandable) && (!Audio67526_PlaylistManager.isSaving(this))) { savePlaylist(); }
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
    if (serviceReceiver != null)
    {
      broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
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
    // Cached views are dropped so the next updatePlaybackUi and setTrackTitle look them up again.
    // startRefreshing removes any spinner.
    titleView = null;
    seekBar = null;
    startRefreshing();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The item is written only while a fetch is pending, which makes onCreate treat track info as
    // in progress.
    if (pendingItem != null) { outState.putParcelable("GettingTrackInfo", pendingItem); }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows, and the last known value
    // is kept otherwise.
    if ((showingTrackInfo) && (trackInfoView != null))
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
    
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", expandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Flag set while the activity hands over its state for a configuration change. onPause resets
    // it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view == null) { return; }
    switch (view.getId())
    {
    // Plays the playlist's current index, or 0 without a playlist, after handing the playlist to
    // the service.
    case R.id.play: 
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);
        eventName();
        getString(R.string.Audio67526_activity_title);
      }
      break;
    case R.id.pause: 
      if (audioService != null)
      {
        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      break;
    case R.id.prev: 
      // When the service holds this playlist, the service steps to the previous track. Otherwise
      // only the local index moves and rows redraw, without starting playback.
      if (isCurrentPlaylistPlaying())
      {
        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.next: 
      if (isCurrentPlaylistPlaying())
      {
        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.indicator_shuffle: 
      // Toggles between sequential and shuffle based on the effective mode, with a confirming
      // toast.
      if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      break;
    case R.id.indicator_repeat: 
      // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, toasting
      // each new mode.
      Playlist.RepeatMode mode = getEffectiveRepeatMode();
      switch (mode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
      break;
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // A shown share action is pinned to the action bar with its icon. Otherwise the item is
    // removed.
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
    // The refresh item stays only for playlists that need it, and a spinner requested earlier is
    // applied now that the item exists.
    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) { stopRefreshing(); }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        eventName();
        getString(R.string.Audio67526_activity_title);
        handled = true;
       break;
      // The shuffle items leave handled false, so the base class still receives them after the
      // mode changes.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true; }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); handled = true; }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); handled = true; }
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      // Share text prefers the service's now-playing text, plus the uri of a remote item. Without
      // a service track it describes the playlist's current item. As a last resort it names the
      // station at playingIndex.
      case R.id.share:
        String shareText = "";
        if ((audioService != null) && (audioService.hasTrack()))
        {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, new Object[] { nowPlaying });
          }
          AudioItem mediaItem = audioService.getCurrentItem();
          if ((mediaItem != null) && (mediaItem.isRemote())) {
            if (shareText.length() > 0) { shareText = shareText + " "; }
            shareText = shareText + mediaItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = describeItem(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, new Object[] {
            StationNames.getName(this, playingIndex)
          });
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
    }
    if ((!handled) && (super.onOptionsItemSelected(item))) { handled = true; }
    return handled;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the radio item matching the effective shuffle mode in the submenu.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    SubMenu submenu;
    if (shuffleItem != null)
    {
      submenu = shuffleItem.getSubMenu();
      if (submenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = submenu.findItem(id);
        if (item != null) { item.setChecked(true); }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      submenu = repeatItem.getSubMenu();
      if (submenu != null)
      {
        // Checks the radio item for the effective repeat mode, with off as the starting choice.
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ALL_TRACKS: 
          id = R.id.repeat_mode_all;
          break;
        case ONE_TRACK: 
          id = R.id.repeat_mode_single;
          break;
        case OFF: 
          id = R.id.repeat_mode_off;
        }
        MenuItem item = submenu.findItem(id);
        if (item != null) { item.setChecked(true); }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case CONTEXT_GROUP_RINGTONE: 
      // An empty grantResults array, such as after an interrupted request, counts as a refusal.
      // The pending request is cleared in every case.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE); }
      break;
    case CONTEXT_GROUP_NOTIFICATION_SOUND: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION); }
      break;
    case CONTEXT_GROUP_ALARM_SOUND: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) { setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM); }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionType = -1;
    pendingPermissionIndex = -1;
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    int position = item.getItemId();
    // Items without a row position go straight to the base class.
    if (position == -1) { return super.onContextItemSelected(item); }
    AudioItem audioItem;
    switch (item.getGroupId())
    {
    // Ringtone, notification and alarm first ensure the system settings grant, then the storage
    // permission, before setAsRingtone runs.
    case CONTEXT_GROUP_RINGTONE: 
      if (showRingtoneAction) {
        if (canWriteSettings()) {
          requestStorageAndSet(CONTEXT_GROUP_RINGTONE, position);
        } else {
          requestWriteSettings(CONTEXT_GROUP_RINGTONE, position);
        }
      }
      handled = true;
      break;
    case CONTEXT_GROUP_NOTIFICATION_SOUND: 
      if (showNotificationAction) {
        if (canWriteSettings()) {
          requestStorageAndSet(CONTEXT_GROUP_NOTIFICATION_SOUND, position);
        } else {
          requestWriteSettings(CONTEXT_GROUP_NOTIFICATION_SOUND, position);
        }
      }
      handled = true;
      break;
    case CONTEXT_GROUP_ALARM_SOUND: 
      if (showAlarmAction) {
        if (canWriteSettings()) {
          requestStorageAndSet(CONTEXT_GROUP_ALARM_SOUND, position);
        } else {
          requestWriteSettings(CONTEXT_GROUP_ALARM_SOUND, position);
        }
      }
      handled = true;
      break;
    // Shares the description of the chosen row rather than the playing track, falling back to the
    // station name when it is empty.
    case CONTEXT_GROUP_SHARE: 
      if (showShareContextItem) {
        String shareText = "";
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(position);
          if (currentItem != null)
          {
            shareText = describeItem(currentItem);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to, new Object[] {
                StationNames.getName(this, playingIndex)
              });
            }
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) startActivity(shareIntent);
      }
      handled = true;
      break;
    // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the matching
    // fetch.
    case CONTEXT_GROUP_TRACK_INFO: 
      if (playlist != null)
      {
        audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      handled = true;
      break;
    case 11: 
      // Downloads the track and plays it once it is cached
      if (playlist != null)
      {
        audioItem = playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          // Request codes come from IdGenerator.next() because PendingIntents are matched by
          // request code and intent, ignoring extras. Reusing a code would hand back an earlier
          // one with an older TRACK_INDEX.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio67526_PlaylistManager.getPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
          }
          Intent loadIntent = Audio67526_PlaylistManager.createLoadIntent(this, "Audio67526_playlist.json");
          playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          // Service PendingIntent that the cache runs when the download finishes. It carries the
          // track index, player type, playlist id, manager prefix, optional title and a nested
          // PendingIntent that runs the manager's load of Audio67526_playlist.json.
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent != null)
          {
            // A bound cache service is called directly. Otherwise the cache service is started
            // with a DOWNLOAD intent carrying the same uri, auto-play flag and PendingIntent.
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, true, autoplayIntent);
            } else {
              Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            eventName();
            getString(R.string.Audio67526_activity_title);
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      handled = true;
      break;
    // Downloads without auto-play, through the bound service or a DOWNLOAD intent to the cache
    // service.
    case 12: 
      if (playlist != null)
      {
        audioItem = playlist.getItem(position);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
        {
          if (cacheService == null) {
            Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
            cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
            startService(cacheIntent);
          } else {
            cacheService.downloadFile(audioItem.uri);
          }
        }
      }
      handled = true;
      break;
    // Cancelling needs the bound cache service. There is no intent fallback.
    case 13: 
      if ((playlist != null) && (cacheService != null))
      {
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
          cacheService.cancelDownload(audioItem.uri);
        }
      }
      handled = true;
      break;
    // Play of the cached copy and play as stream both use playTrack.
    case 14: 
    case 15: 
      playTrack(position);
      eventName();
      getString(R.string.Audio67526_activity_title);
      handled = true;
      break;
    // Pause and stop act only on the service's current row of this playlist, and turn off
    // auto-play first.
    case 16: 
      if ((audioService != null) && (playlist != null)) {
        boolean current = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
        if (current)
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      handled = true;
      break;
    case 17: 
      if ((audioService != null) && (playlist != null)) {
        boolean current = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
        if (current)
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      handled = true;
      break;
    case 18: 
      // Rewinds the track to its start
      if ((audioService != null) && (playlist != null)) {
        boolean changed = false;
        // For the playing row the service seeks to 0 and any cached progress is reset. For other
        // rows only the cached progress is reset, which needs the cache service.
        boolean current = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
        if (current)
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);
          }
          changed = true;
        }
        else if (cacheService != null)
        {
          cacheService.setProgress(playlist.getUri(position), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) { adapter.notifyDataSetChanged(); }
        }
      }
      handled = true;
      break;
    // Deletes the cached copy through the bound service, or with a DELETE intent when unbound.
    case 19: 
      if (playlist != null)
      {
        AudioItem currentItem = playlist.getItem(position);
        if (currentItem != null)
        {
          if (cacheService == null) {
            Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", currentItem.uri);
            startService(cacheIntent);
          } else {
            cacheService.deleteCachedFile(currentItem.uri);
          }
        }
      }
      handled = true;
      break;
    default: 
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
  
  @Override
  public void onDestroy()
  {
    // Cancels a running metadata fetch so its callback no longer reaches this instance.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public final void reloadAds()
  {
    super.reloadAds();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case 2: 
      // Fills dialog 2 only while it is meant to show. Each of artist, album, year, shoutcast and
      // description shows its heading, rule and text when non-empty and hides all three otherwise.
      // An empty title shows track_has_no_title.
      if ((!showingTrackInfo) || (trackInfoView == null)) { break; }
      TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (textView != null) {
        String titleString = trackInfoTitle != null ? trackInfoTitle : "";
        if (titleString.length() == 0) { titleString = getString(R.string.track_has_no_title); }
        textView.setText(titleString);
      }
      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        if (heading != null) { heading.setVisibility(View.VISIBLE); }
        if (line != null) { line.setVisibility(View.VISIBLE); }
        if (textView != null) {
          textView.setText(trackInfoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) { heading.setVisibility(View.GONE); }
        if (line != null) { line.setVisibility(View.GONE); }
        if (textView != null) { textView.setVisibility(View.GONE); }
      }
      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
        if (heading != null) { heading.setVisibility(View.VISIBLE); }
        if (line != null) { line.setVisibility(View.VISIBLE); }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) { heading.setVisibility(View.GONE); }
        if (line != null) { line.setVisibility(View.GONE); }
        if (textView != null) { textView.setVisibility(View.GONE); }
      }
      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
        if (heading != null) { heading.setVisibility(View.VISIBLE); }
        if (line != null) { line.setVisibility(View.VISIBLE); }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) { heading.setVisibility(View.GONE); }
        if (line != null) { line.setVisibility(View.GONE); }
        if (textView != null) { textView.setVisibility(View.GONE); }
      }
      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
        if (heading != null) { heading.setVisibility(View.VISIBLE); }
        if (line != null) { line.setVisibility(View.VISIBLE); }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) { heading.setVisibility(View.GONE); }
        if (line != null) { line.setVisibility(View.GONE); }
        if (textView != null) { textView.setVisibility(View.GONE); }
      }
      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
        if (heading != null) { heading.setVisibility(View.VISIBLE); }
        if (line != null) { line.setVisibility(View.VISIBLE); }
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the saved offset is applied after the ScrollView has laid out its new
            // text.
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
      } else {
        if (heading != null) { heading.setVisibility(View.GONE); }
        if (line != null) { line.setVisibility(View.GONE); }
        if (textView == null) break;
        textView.setVisibility(View.GONE); }
      break;
    // Starts the fetch matching the item. A live stream uses MetadataFetchTask, unless its uri
    // equals lastBadHtml, in which case empty info is shown at once. An asset uses AssetInfoTask
    // on a file descriptor. Anything else uses StreamInfoTask. Without an item, a no-info runnable
    // is posted.
    case 3: 
      AudioItem itemCopy = pendingItem;
      if (itemCopy != null)
      {
        boolean isStream = itemCopy.type.isLiveStream();
        if (isStream) { if (isDifferentFromLastHtml(itemCopy.uri))
          {
            pendingItem = itemCopy;
            Audio67526ShoutcastInfoCallback listener = new Audio67526ShoutcastInfoCallback(this, itemCopy);
            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
            pendingTask = metadataTask;
            metadataTask.execute(new String[] { itemCopy.uri });
          }
          else
          {
            showTrackInfo(itemCopy, ShoutcastInfo.empty());
          }
        }
        else
        {
          pendingItem = itemCopy;
          Audio67526TrackMetadataCallback listener = new Audio67526TrackMetadataCallback(this, itemCopy);
          if (itemCopy.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            pendingTask = assetTask;
            try
            {
              String fullPath = itemCopy.uri;
              String assetPath = playlist != null ? playlist.folder : null;
              
              // Asset paths are prefixed with the playlist folder when one is set. For example,
              // folder tracks and uri a.mp3 open tracks/a.mp3.
              if ((assetPath != null) && (!"".equals(assetPath))) { fullPath = assetPath + "/" + fullPath; }
              AssetFileDescriptor afd = getAssets().openFd(fullPath);
              assetTask.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) { handler.post(new Audio67526TrackInfoErrorRunnable(this, itemCopy)); }
            }
          }
          else
          {
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            pendingTask = streamTask;
            streamTask.execute(new String[] { itemCopy.uri });
          }
        }
      }
      else if (handler != null) { handler.post(new Audio67526NoTrackInfoRunnable(this)); }
      break;
    }
  }
  
  /**
   * Lines cache entries up with the disk and the player on a background thread, checking
   * isCancelled between items. A downloaded flag is cleared when caching is off or the file is
   * gone, and a DOWNLOADED state without the flag is promoted or reset to NONE. With a service,
   * QUEUED items start downloading when auto-download is on, stale PLAYING or STREAMING marks
   * become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED.
   */
  final class PlaylistCacheTask
    extends AsyncTask
  {
    Audio67526 activity;
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final Object doInBackground(Object[] args)
    {
      boolean changes = false;
      
      Playlist playlistCopy = activity.playlist;
      if ((playlistCopy != null) && (activity.cacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        
        if (activity.audioService != null)
        {
          boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // Another list's item is replaced by AudioItem.empty(), so no row of this list counts as
          // current.
          AudioItem serviceItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int numItems = activity.playlist.size();
          for (int i = 0; (i < numItems) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(serviceItem);
              if (activity.cacheService.hasCacheEntry(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (!((cacheEnabled) && (activity.cachedFileExists(cacheItem.fileName))))
                  {
                    activity.cacheService.setDownloaded(uri, false);
                    changes = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheEnabled) && (activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.cacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changes = true;
                }
                // The state read here predates any setDownloaded or setStatus calls made above for
                // this item.
                CacheItem.CacheState state = cacheItem.state;
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (
                  (!isCurrentList) || (!isCurrentItem)))
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changes = true;
                }
              }
              if ((isCurrentList) && (isCurrentItem))
              {
                // A stopped current item keeps its cache state.
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changes = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changes = true;
                }
              }
            }
          }
        }
        else
        {
          int numItems = activity.playlist.size();
          for (int i = 0; (i < numItems) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.hasCacheEntry(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((cacheEnabled) && (activity.cachedFileExists(cacheItem.fileName))) { continue; }
                  activity.cacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) { continue; }
                  if ((cacheEnabled) && (activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.cacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changes = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.cacheService;
      }
      return Boolean.valueOf(changes);
    }
    
    /**
     * The list redraws only when the pass finished uncancelled and changed at least one entry.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changes = (Boolean)result;
      if ((!isCancelled()) && (changes.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Ignores every broadcast unless the service holds this screen's playlist. STATE_CHANGED maps
   * each playback state onto the buttons, seek bar and blinking label, then redraws rows.
   * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows
   * the message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if (!isCurrentPlaylistPlaying()) { return; }
      if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
      {

        String stateText = intent.getStringExtra("com.brirotec.touba.extra.STATE");
        intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

        // valueOf throws IllegalArgumentException if the state extra is missing or not a
        // PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state)
        {
        case Preparing: 
          if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
          updatePlayPauseButtons(true);
          stopTitleBlink();
          if (seekBar != null) { seekBar.setProgress(0); }
          setCurrentTimeText("0:00");
          break;
        case Playing: 
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          stopTitleBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          if (titleBlinker != null) { titleBlinker.start(); }
          break;
        case Stopped: 
          if (seekBar == null) { seekBar = ((SeekBar)findViewById(R.id.seekbar)); }
          if (seekBar != null) { seekBar.setProgress(0); }
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          stopTitleBlink();
          // On stop a real title is blanked, while the no_track text stays.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) { setTrackTitle(""); }
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
      else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. When the service is stopped and a real title is shown, new
        // text is blanked instead.
        if ((text == null) || (text.length() == 0))
        {
          text = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
          && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          text = "";
        }
        setTrackTitle(text);
      }
      else if (!"com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action))
      {
        // TRACK_CHANGED needs no handling here. Only ERROR reaches this branch, and a null message
        // leaves the title unchanged.
        if ("com.brirotec.touba.broadcast.ERROR".equals(action))
        {
          String error = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
          if (error != null) { setTrackTitle(error); }
        }
      }
    }
  }
  
  /**
   * Applies manager results. LOADED and EXPANDED both take the manager's static playlist, copy the
   * effective modes onto it, sync it into the service, refresh the list and redraw the icons.
   * LOADED also saves again and redraws the controls, while EXPANDED removes the spinner.
   * NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING removes the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean updateService = true;
        // Decided before the playlist is replaced: without a service, or with a service holding a
        // different playlist, the new list is not pushed afterwards.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) { updateService = false; }
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        final Playlist newPlaylist = Audio67526_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getEffectiveShuffleMode());
          updateRepeatIcon(getEffectiveRepeatMode());
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          // A paused session of this list restarts the blinking time label after the reload.
          if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
            (audioService.getState() == AudioService.PlaybackState.Paused) && (titleBlinker != null)) { titleBlinker.start(); }
        }
      }
      else if ("com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file, so the list is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) { updateService = false; }
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        final Playlist newPlaylist = Audio67526_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getEffectiveShuffleMode());
          updateRepeatIcon(getEffectiveRepeatMode());
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        startRefreshing();
      }
      else if ((!"com.brirotec.touba.Audio67526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.brirotec.touba.Audio67526.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws for a status name that is not a PlaylistStatus constant. Statuses other
          // than ERROR_EXPANDING are ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Audio67526.this.startRefreshing();
            break;
          default:
            break;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // A missing type extra is treated as a ringtone when naming the sound in the toast.
      int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
        showToast(getString(R.string.sound_set, getRingtoneTypeName(type)));
      } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
        showToast(getString(R.string.unable_to_set_sound, getRingtoneTypeName(type)));
      }
    }
  }
}
