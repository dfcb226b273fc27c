/*
 * Runs an audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and passes play, pause, seek, shuffle, repeat, download and set-as-sound requests to bound
 * services. onStart binds the playback and cache services and registers local broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so fields that hold a service are
 * null-checked before use. Loading and expanding the playlist is done by a separate manager
 * service, whose broadcasts replace the playlist field, align it with what the playback service is
 * playing, and refresh the list and controls. A background cache sync task reconciles cache
 * entries with files on disk and with playback state. Track details are fetched by background
 * tasks behind a progress dialog, which hands its result to an info dialog. Shuffle and repeat
 * modes are stored in shared preferences and take priority over the playlist's own modes.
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
import android.graphics.Color;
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

public class Audio65988 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean firstRunFlag = true;
  /**
   * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether ads
   * may appear.
   */
  private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

  /**
   * Only stored when applyColors receives a colour other than white, so white leaves any earlier
   * value in place.
   */
  private int controlsBackgroundColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. It is saved across
   * recreation and compared with the no_track string to tell whether a status message is currently
   * shown.
   */
  private String statusText;
  /**
   * Null until playerConnection delivers the service and again after onDestroy, so every use
   * checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set only when cacheConnection connects, and cleared on disconnect or in onStop; it keeps
   * onStart from binding the cache service twice.
   */
  private boolean cacheServiceBound;
  /**
   * Bound cache service; when it is null, the download, delete and cancel actions fall back to
   * sending intents to the service, or do nothing.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * At most one sync pass is kept here; syncCache cancels the old one before starting another, and
   * onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog for dialog 2 and searched by onPrepareDialog and
   * onSaveInstanceState for its text and scroll views.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog, read from the live view on save and applied with a posted
   * scrollTo when the description is filled in.
   */
  int trackInfoScrollY;
  /**
   * Values shown in the track info dialog; empty or null fields hide their section, and all six
   * are saved and restored with the instance state.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose details are being fetched; a non-null value means the progress dialog 3 should be
   * showing, and it is saved so a recreated activity restarts the fetch.
   */
  AudioItem pendingItem;
  /**
   * Background fetch currently feeding the dialogs; the progress dialog's cancel handler and
   * onDestroy cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Stream URL whose metadata fetch last failed with code -3 or -1; isNewHtml returns false for
   * it, so the info dialog then skips the network fetch for that stream.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources can be expanded by the playlist manager; only then does onStop
   * save the playlist and onRestart reload or re-expand it.
   */
  private boolean playlistExpandable;
  /**
   * When true, a finished load or a service connection starts track 0 unless something else is
   * already playing.
   */
  private boolean refreshOnLoad;
  /**
   * Set when the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh animation was requested before the menu item existed;
   * onCreateOptionsMenu starts it once the item is found.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
   * when false.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog should be visible; its OK and cancel handlers clear it, and
   * onPrepareDialog fills the dialog only when it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaybackTimer pendingTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to StationNames.getName for the share text fallback when no track text can be built.
   */
  int currentTrackIndex = -1;
  /**
   * Set-as-sound request waiting for a permission: 1 ringtone, 2 notification, 3 alarm; -1 means
   * nothing is pending.
   */
  private int pendingType = -1;
  /**
   * Playlist position that belongs to pendingType; -1 when nothing is pending.
   */
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so quick mode changes replace the text rather than queue up
   * several toasts.
   */
  private Toast toast = null;
  /**
   * Tint for active controls; applyThemeColors overwrites it from the accent or the toolbar theme.
   */
  private int shuffleColor = -536870913;
  /**
   * Tint for inactive mode indicators; applyThemeColors sets it equal to shuffleColor or to the
   * toolbar theme's secondary text colour.
   */
  private int repeatColor = -536870913;
  /**
   * serviceBound is true after the playback service connects; serviceBinding is set as soon as a
   * bind is requested, so onStart does not bind again while a connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These three flags decide whether the ringtone, notification and alarm entries appear in the
   * context menu, and onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * Gates the Share entry in the item context menu; shareAllowed below decides whether the toolbar
   * Share action is kept.
   */
  private boolean contextShareAllowed = true;
  private boolean shareAllowed = true;
  /**
   * Current phase of the paused-time blink; flipped on each timeBlinker tick.
   */
  private boolean timeHidden = false;
  /**
   * Created with the activity, so Runnables posted from task callbacks run on the main thread,
   * where dialogs and views may be changed.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation taken in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Track index from the starting intent's AutoPlayTrack extra, or -1; refreshPlaylistView or
   * playerConnection uses it once and then resets it to -1.
   */
  private int autoPlayTrack = -1;

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio65988_activity_title);
  }

  @Override
  public final void reloadAds()
  {
    // Calls the base reload first, then puts a content ad into the contentAdLayout container.
    super.reloadAds();

    // Show ads
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final boolean shouldShowAds()
  {
    // Asks the shared gate, passing this activity and the fixed string "none".
    return adGate.isAllowed(this, "none");
  }

  /**
   * White as the controls colour means no override, so the stored background is left as it was;
   * the accent always goes to applyThemeColors, where white again means the tint comes from the
   * toolbar theme.
   */
  @Override
  protected final void applyColors(int controlsBackgroundColor, int accentColor)
  {
    // Apply accent color

    if (controlsBackgroundColor != Color.WHITE)
    {
      this.controlsBackgroundColor = controlsBackgroundColor;

      // Apply right away if there are music controls
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      // The controls layout can be absent, for example before onCreate has inflated the stub, so
      // the colour is stored for later and applied only when the view exists.
      if (controls != null)
        controls.setBackgroundColor(this.controlsBackgroundColor);
    }

    applyThemeColors(accentColor);
  }

  /**
   * Asks the playlist manager service to build the playlist from the track resource arrays. A
   * skeleton playlist carrying the current key, modes and class-name id is published first; the
   * manager later broadcasts PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver handles,
   * and both paths stop the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.brirotec.touba.Audio65988.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                               Audio65988_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio65988/playlist_47";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    // Published before startService, so the manager already holds this key, these modes and this
    // id when the EXPAND intent is sent.
    Audio65988_PlaylistManager.setCurrentPlaylist(expander.build());

    // Only resource ids travel in the intent; the manager reads the files, titles, descriptions
    // and types arrays itself and saves the result to the JSON file named below.
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio65988_track_files);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio65988_track_titles);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio65988_track_descriptions);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio65988_track_types);
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio65988_playlist.json");
    intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // If the options menu has not been created yet, this only records that the animation is
    // wanted; onCreateOptionsMenu starts it later.
    startRefreshAnimation();
  }

  /**
   * Builds the long-press menu for one row. Each entry's group id names the action and its item id
   * is the row position, and onContextItemSelected switches on the group and uses the item id as
   * the track index. For example, long-pressing row 3 of a downloaded track adds Play as group 14,
   * item 3 and Delete as group 19, item 3.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // An invalid position leaves the menu empty, so nothing is shown.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // Cache entries follow the item's copy: play or delete it, cancel it while it downloads,
        // otherwise stream or download it.
        if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream())
        {
          // The cache entry for the item's URI decides which group of actions is offered: play or
          // delete a finished download, stream or cancel while queued or downloading, otherwise
          // stream, download-and-play or download.
          CacheItem cacheItem = audioCacheService.getItem(item.uri);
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
          // Pause and Stop are offered only for the track the playback service is currently on
          // within this same playlist, and Pause only while it is actually playing.
          if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            if (audioService.isPlaying())
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
          }
          // Rewind is offered for any downloadable track that is not a live stream, whether or not
          // it is playing; the handler resets either the player or only the stored progress.
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone needs a phone radio; notification, alarm and share depend only on their flags.
      if (ringtoneAllowed && hasCellRadio())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (contextShareAllowed)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Starts playback of one row. The playlist's current index is set first, so the selection moves
   * even if the adapter, item or service is missing and the method returns early. Otherwise the
   * service gets this playlist, its start position is reset to zero and autoplay is switched off,
   * and a play intent carrying the index is sent.
   */
  private void playTrack(final int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    // The adapter is assumed to be a PlaylistAdapter; refreshPlaylistView is the code that
    // installs it.
    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
    if (playlistAdapter == null)
      return;
    final AudioItem item = playlistAdapter.getItem(trackIndex);
    if (item == null)
      return;
    if (audioService == null)
      return;
    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setAutoPlay(false);
    // The action string and class come from the bound service, so the intent reaches that same
    // service.
    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                               audioService.getClass());
    intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);

    startService(intent);
    // Dropping the cached view makes refreshPlaybackUi replace the title with the new now-playing
    // text, because it only overwrites the title when this view is null or no status message is
    // showing.
    trackTitleView = null;
    // If the service is not bound yet, binding with the same intent lets playerConnection refresh
    // the UI once it connects; otherwise the UI is refreshed at once.
    if (!serviceBound)
    {
      serviceBinding = true;
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      refreshPlaybackUi();
    }
  }

  /**
   * Handles the return from the system screen that grants write-settings access.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Returning from the system "modify system settings" screen
    if (requestCode == 50)
    {
      if (!canWriteSettings())
      {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
      else if (pendingType != -1 && pendingTrackIndex != -1)
      {
        requestWritePermissionAndSet(pendingType, pendingTrackIndex);
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position < 0)
      return;
    playTrack(position);

    // The analytics name and the title string are fetched here, but neither value is used.
    getAnalyticsEvent();
    getString(R.string.Audio65988_activity_title);
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
   * is shown, so they follow changes made with the on-screen indicators.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
      if (shuffleModeMenu != null) {
        // Every mode other than SEQUENTIAL checks the "on" entry.
        int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem currentMode = shuffleModeMenu.findItem(modeId);
        if (currentMode != null) {
          currentMode.setChecked(true);
        }

      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

    if (repeatItem != null) {
      SubMenu repeatModeMenu = repeatItem.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Falls back to the Off entry if the mode matches none of the cases.
        int itemId = R.id.repeat_mode_off;

        switch (mode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        }
        MenuItem currentItem = repeatModeMenu.findItem(itemId);
        if (currentItem != null) {
          currentItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The base onCreate runs first, since the views looked up below come from the layout it sets.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio65988_activity_title);

    // The controls start as a ViewStub under the music_controls id; a stub that inflates nothing
    // is hidden.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking an id from
      // the stub.
      controlsStub.setInflatedId(View.NO_ID);
      View view = controlsStub.inflate();
      if (view == null)
        controlsStub.setVisibility(View.GONE);
    }

    // The play and pause buttons are cached in fields, because updatePlayPauseButtons switches
    // their visibility often; the other buttons only need click listeners.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) button.setOnClickListener(this);

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) button.setOnClickListener(this);

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) button.setOnClickListener(this);

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) button.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip a relayout of itself when adapter contents change; the
    // list view must exist in the layout, since it is used without a null check.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean trackInfoIsShowing = false;
    // Restores the dialog, title and refresh state written by onSaveInstanceState, using the same
    // keys.
    if (savedInstanceState != null)
    {
      // Restore track info dialog state
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // A dialog that was open, or a fetch that was still running, marks the info as showing; this
      // makes the playlist load below use a maximum age of zero.
      if (showingTrackInfo)
        trackInfoIsShowing = true;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
        trackInfoIsShowing = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the saved status text back on screen before the service connects and may replace it.
      if (statusText != null)
        setTrackTitle(statusText);

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Autoplay if Intent says to
    final Intent startIntent = getIntent();
    // Read only on a fresh start, so recreating the activity does not start the requested track
    // again.
    if (startIntent != null && savedInstanceState == null)
    {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }

    // Cleared on every create, so no load triggered from here starts track 0 by itself.
    refreshOnLoad = false;
    final boolean busyLoading;

    // If the manager is already loading, no second request is sent; its broadcast will still reach
    // PlaylistManagerReceiver once onStart registers it.
    busyLoading = Audio65988_PlaylistManager.isLoading(this);
    if (busyLoading == false)
    {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio65988_track_types, R.array.Audio65988_track_files);
        if (playlistExpandable)
        {
          refreshNeeded = true;
          // The maximum age is zero while the info dialog is being restored, otherwise
          // 1000*60*60*24 = 86,400,000 ms, the same value onRestart passes.
          loadPlaylist(showingTrackInfo || trackInfoIsShowing ? 0 : 1000 * 60 * 60 * 24); // 24 hours
        }
        else // utilize hardcoded playlist
        {
          // Resource arrays that cannot be expanded become a playlist right away, with no request
          // to the manager.
          final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.key = "Audio65988/playlist_47";
          final Playlist.PlaylistExpander withItems = expander.fromResources(this, R.array.Audio65988_track_files,
              R.array.Audio65988_track_titles, R.array.Audio65988_track_descriptions, R.array.Audio65988_track_types);
          withItems.source = Playlist.PlaylistSource.AUTOMATIC;
          withItems.shuffleMode = getShuffleMode();
          withItems.repeatMode = getRepeatMode();
          withItems.playlistId = getClass().getName();
          // Built with the saved shuffle and repeat modes and the class name as id, the same id
          // that expandPlaylist gives its skeleton playlist.
          playlist = withItems.build();

          // Installs the adapter now; a pending autoplay waits, because the service is not bound
          // this early.
          refreshPlaylistView();
        }
    }
    else
    {
      // After a recreation the restored flags are kept; they are recomputed only on a fresh start.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio65988_track_types, R.array.Audio65988_track_files);
        refreshNeeded = playlistExpandable; // show refresh icon if playlistExpandable
      }

      // Update Refresh button
      if (Audio65988_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Show ads
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // White tells applyThemeColors to take the tint from the toolbar theme.
    applyThemeColors(Color.WHITE);
  }

  /**
   * Inflates the options menu, then keeps or removes the Share and Refresh actions depending on
   * the flags, before handing the menu to the base class's createOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareAllowed)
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
    if (refreshNeeded)
    {
      // Keeping the item lets startRefreshAnimation swap in a progress view; a spinner requested
      // before the menu existed starts here.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      // With no refresh item, startRefreshAnimation can only record the request, and
      // stopRefreshAnimation just clears that record.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);

  }

  /**
   * Carries out the action chosen in the long-press menu; the group id names the action and the
   * item id is the playlist position, as set by onCreateItemContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // Items with no id did not come from the row menu and go to the base class.
    if (itemId == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    switch (groupId)
    {
      // Sound actions go through up to two permission steps: write-settings access from the system
      // screen, then the storage permission. requestWritePermissionAndSet runs once the first step
      // is already met.
      case 1: // Set as Ringtone
      {
        if (!ringtoneAllowed)
          break;
        if (canWriteSettings())
          requestWritePermissionAndSet(1, itemId);
        else
          requestSettingsPermission(1, itemId);
        break;
      }
      case 2: // Set as Notification Sound
      {
        if (!notificationAllowed)
          break;
        if (canWriteSettings())
          requestWritePermissionAndSet(2, itemId);
        else
          requestSettingsPermission(2, itemId);
        break;
      }
      case 3: // Set as Alarm Sound
      {
        if (!alarmAllowed)
          break;
        if (canWriteSettings())
          requestWritePermissionAndSet(3, itemId);
        else
          requestSettingsPermission(3, itemId);
        break;
      }
      case 4: // Share
      {
        if (!contextShareAllowed)
          break;
        Intent intent = null;
        // Builds a plain-text share intent from the item's title, album, artist, year and URL;
        // failures show a toast and start nothing.
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            String nowPlayingText = buildNowPlayingText(audioItem);
            if (nowPlayingText.length() == 0)
              nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
        break;
      }
      // Download and play: the play command is wrapped in a PendingIntent and given to the cache
      // service to send when the download ends. It carries the index, playlist id, manager prefix,
      // title and a nested PendingIntent that loads the saved playlist JSON.
      case 11: // Download and play
      {
        if (playlist == null)
          break;
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem == null)
          break;
        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
          break;
        // Separate request codes are used for the play and load PendingIntents; the system treats
        // PendingIntents with equal intents and equal request codes as one, so distinct codes keep
        // them apart.
        final int requestId = IdGenerator.next();

        final Playlist currentPlaylist = playlist;
        final String title = audioItem.title;

        Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", itemId);
        playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
        if (currentPlaylist != null)
          playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio65988_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty())
          playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
        final Intent loadIntent = Audio65988_PlaylistManager.createLoadIntent(this, "Audio65988_playlist.json");
        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

        if (pendingIntent != null)
        {
          // A bound service is called directly; otherwise the same request goes out as a DOWNLOAD
          // intent with the autoplay flag and the PendingIntent.
          if (audioCacheService != null)
          {
            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
          }
          else
          {
            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(intent);
          }
          // The analytics name and the title are fetched here, but neither value is used.
          getAnalyticsEvent();
          getString(R.string.Audio65988_activity_title);
        }
        else
        {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case 12: //Download Media
      {
        if (playlist == null)
          break;
        final AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem == null)
          break;
        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
          break;
        // Download only: the AUTOPLAY extra is false in the intent path, and the bound path calls
        // downloadFile with no PendingIntent.
        if (audioCacheService == null)
        {
          Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
          intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
          startService(intent);
        }
        else
        {
          audioCacheService.downloadFile(audioItem.uri);
        }
        break;
      }
      // Cancelling needs the bound service; with no binding the selection is ignored.
      case 13: //Cancel download
      {
        if (playlist == null)
          break;
        if (audioCacheService == null)
          break;
        final AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem == null)
          break;
        audioCacheService.cancelDownload(audioItem.uri);
        break;
      }
      // Play from a download and play by streaming both go through playTrack.
      case 14: // Play Audio file from remote URL
      case 15: // Play Audio file from local URL
      {
        playTrack(itemId);
        getAnalyticsEvent();
        getString(R.string.Audio65988_activity_title);
        break;
      }
      // Pause and Stop act only when the service is on this playlist at this index, matching the
      // checks made when the menu was built.
      case 16: // Pause
      {
        if (audioService == null || playlist == null)
          break;
        if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
          break;
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        break;
      }
      case 17: // Stop
      {
        if (audioService == null || playlist == null)
          break;
        if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)))
          break;
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        break;
      }
      // On the current track this seeks the player to zero and resets the stored progress; on any
      // other track only the stored progress is reset, which needs the cache service. The list is
      // redrawn either way.
      case 18: // Rewind to start
      {
        if (audioService == null || playlist == null)
          break;
        boolean refresh = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
          refresh = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.setProgress(playlist.getUri(itemId), 0);
          refresh = true;
        }
        if (refresh)
        {
          final RecyclerView.Adapter notifyAdapter = recyclerView.getAdapter();
          if (notifyAdapter != null)
            notifyAdapter.notifyDataSetChanged();
        }
        break;
      }
      // Deletes the cached copy, directly when the service is bound and with a DELETE intent
      // otherwise.
      case 19: //Delete Media
      {
        if (playlist == null)
          break;
        final AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem == null)
          break;
        if (audioCacheService == null)
        {
          Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
          startService(intent);
        }
        else
        {
          audioCacheService.deleteCachedFile(audioItem.uri);
        }
        break;
      }
      // Records the item and shows the progress dialog; onPrepareDialog for dialog 3 starts the
      // actual fetch.
      case 6: // Context menu heading that displays full title
      {
        if (playlist == null)
          break;
        final AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem == null)
          break;
        pendingItem = audioItem;
        showDialog(3);
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    // True is returned for every group handled above, even when a check stopped the action early.
    return true;
  }

  /**
   * First permission step: stores the request, then explains it in a dialog. OK opens the system
   * write-settings screen for this package with request code 50, and onActivityResult continues
   * from there. Any other button, or cancelling, clears the pending request.
   */
  private void requestSettingsPermission(int type, int trackIndex)
  {
    pendingType = type;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.brirotec.touba"));
                startActivityForResult(intent, 50);
                break;
              }
              default:
              {
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Second permission step: with storage permission already granted the sound is set at once and
   * the pending request cleared; otherwise the permission is requested with the type (1 to 3) as
   * request code, and onRequestPermissionsResult maps that code back.
   */
  private void requestWritePermissionAndSet(final int type, final int trackIndex)
  {
    pendingType = type;
    pendingTrackIndex = trackIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says an explanation is due, a confirm dialog is shown first; OK makes the
      // real request and declining clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                    // pendingType was set to type at the start of this method, so the request code
                    // is again 1, 2 or 3.
                    ActivityCompat.requestPermissions(Audio65988.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                    break;
                  }
                  default:
                  {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              }
            }, new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                pendingType = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
    else
    {
      // The 1, 2, 3 type codes differ from the RingtoneManager constants: type 3 maps to
      // TYPE_ALARM, whose value is 4.
      switch (type)
      {
        case 1: { setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break; }
        case 2: { setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break; }
        case 3: { setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break; }
      }
      pendingType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and taps outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Request codes 1 to 3 are the sound types from requestWritePermissionAndSet; an empty result
   * array, which happens when the request is interrupted, counts as denied. The pending request is
   * cleared after every code, including ones passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Checks, in order, external storage, the playlist, a valid item, that it is not a live stream,
   * and that ringtones have a phone radio; each failure shows a toast. SetRingtoneService then
   * does the work and reports back through SetRingtoneReceiver.
   */
  private void setAsSound(final int trackIndex, final int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // Set the sound in a service
          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
          setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
          startService(setRingtoneIntent);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any type other than ringtone, notification or
   * alarm throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    int nameId;
    if (type != RingtoneManager.TYPE_ALARM)
    {
      switch (type)
      {
        case RingtoneManager.TYPE_RINGTONE:
          nameId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          nameId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is fetched; other
   * ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case 2: // Track info
      {
        // The view is kept in a field so onPrepareDialog can fill it each time the dialog is
        // shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
          .create();
          break;
      }
      case 3: // Getting track info
      {
        // Indeterminate, since the fetch reports no progress; cancelling it stops the background
        // task and drops the pending item.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // Interrupt this task
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingItem = null;
                removeDialog(3);
              }
            }
          });
        break;
      }
    }

    return dialog != null ? dialog : super.onCreateDialog(id);
  }

  /**
   * Fills dialog 2 from the trackInfo fields, or starts the background fetch for dialog 3.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2:
      {
        // Filling is skipped unless the info is meant to be visible and the view has been
        // inflated.
        if (!showingTrackInfo || trackInfoView == null)
          break;

        // Set title

        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          // An empty or missing title shows the track_has_no_title text.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Set artist

        View headerView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each optional section, meaning artist, album, year, stream metadata and description,
        // shows its heading, divider and text only when the value is non-empty, and hides all
        // three otherwise.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        // Set album

        headerView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        // Set year

        headerView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        // Set shoutcast

        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        // Set description

        headerView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (headerView != null) headerView.setVisibility(View.VISIBLE);
          if (lineView != null) lineView.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out; before layout
            // the ScrollView has no content height and would stay at zero.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
        }
        else
        {
          if (headerView != null) headerView.setVisibility(View.GONE);
          if (lineView != null) lineView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        break;
      }
      case 3:
      {
        // Copied to a final local so the callbacks below keep the item after pendingItem is
        // cleared.
        final AudioItem itemForTrackInfo = pendingItem;
        if (itemForTrackInfo == null)
        {
          // With nothing to fetch, the dialog is removed through the handler rather than inline,
          // so it is taken down after this prepare call returns.
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(3);
              }
            });
          }
          break;
        }

        // Live streams get stream metadata unless the last attempt for this URL failed; a known
        // failing URL goes straight to the info dialog with empty metadata.
        if (itemForTrackInfo.type.isLiveStream())
        {
          if (isNewHtml(itemForTrackInfo.uri))
          {
            pendingItem = itemForTrackInfo;
            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Listener()
            {
              @Override
              public void onShoutcastInfo(ShoutcastInfo metadata)
              {
                // showTrackInfo clears the task fields and posts the dialog swap to the main
                // thread.
                showTrackInfo(itemForTrackInfo, metadata); // Removes dialog
              }

              @Override
              public void onError(String url, int errorCode)
              {
                // Only -3 and -1 record the url; any other failure is asked again.
                if (errorCode == -3 || errorCode == -1)
                  lastBadHtml = url;
              }
            });
            trackInfoTask = metadataTask;
            // Stored in trackInfoTask first, so the progress dialog's cancel handler can stop it.
            metadataTask.execute(new String[]{itemForTrackInfo.uri});
          }
          else
          {
            // Metadata previously failed for this stream
            showTrackInfo(itemForTrackInfo, ShoutcastInfo.empty()); // Removes dialog
          }
          break;
        }

        pendingItem = itemForTrackInfo;
        // Shared by the asset and stream tasks. The handler moves the UI work to the main thread,
        // where the progress dialog is swapped for the info dialog. The title falls back to the
        // playlist title, the stream metadata section is blanked and the scroll is reset.
        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
        {
          @Override
          public void onTrackInfo(final String title, final String album, final String artist, final String year)
          {
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(3);
                  trackInfoTitle = title != null && title.length() > 0 ? title : itemForTrackInfo.title;
                  trackInfoAlbum = album;
                  trackInfoArtist = artist;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = itemForTrackInfo.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
        };

        // Assets are opened from the playlist folder when it has one; for example folder "audio"
        // and uri "t1.mp3" give "audio/t1.mp3".
        if (itemForTrackInfo.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try
          {
            String assetFilename = itemForTrackInfo.uri;
            String audioFolder = playlist != null ? playlist.folder : null;
            String assetPath;
            if (audioFolder != null && !"".equals(audioFolder))
              assetPath = audioFolder + "/" + assetFilename;
            else
              assetPath = assetFilename;
            // openFd throws IOException when the asset is missing or stored compressed.
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  // Show the track info that is known without the file
                  removeDialog(3);
                  // Without the file the dialog still shows the playlist title and description,
                  // with the other fields blank.
                  setTrackInfo(itemForTrackInfo, null);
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
          // Attempt to retrieve regular stream info
          StreamInfoTask streamTask = new StreamInfoTask(listener);
          trackInfoTask = streamTask;
          streamTask.execute(new String[]{itemForTrackInfo.uri});
        }
        break;
      }
    }
  }

  /**
   * handled stays false for the shuffle items and for the repeat items when there is no playlist,
   * so the base class still sees those selections.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.stop:
      {
        handled = true;
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this,
                                  audioService.getClass()));
        break;
      }

      case R.id.goto_current_track:
      {
        handled = true;
        // This entry only shows the no-current-track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.refresh:
      {
        handled = true;
        // The scroll position is saved before the playlist is rebuilt, so refreshPlaylistView can
        // restore it afterwards.
        saveScrollPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getString(R.string.Audio65988_activity_title);
        break;
      }
      case R.id.share:
      {
        handled = true;

        // Prefers the service's now-playing text with the stream URL appended for remote items,
        // then the playlist's current item, then the station name for currentTrackIndex.
        String nowPlayingText = "";
        if (audioService != null && audioService.hasTrack())
        {
          String trackText = audioService.getNowPlayingText();
          if (trackText != null && trackText.length() > 0 &&
              !trackText.equals(getString(R.string.no_track)))
            nowPlayingText = getString(R.string.listening_to, trackText);
          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null && trackItem.isRemote())
          {
            if (nowPlayingText.length() > 0)
              nowPlayingText += " ";
            nowPlayingText += trackItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0)
          nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, currentTrackIndex));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);

        break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }


  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onDestroy() {
    // Cancels the running fetch so its callbacks stop touching this instance; a bundle already
    // written by onSaveInstanceState keeps its own copy of pendingItem.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Marks that a non-configuration instance was handed over; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // Call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);

    // The pending item is saved so the recreated activity restarts the fetch, and the info fields
    // so it can redraw the dialog.
    if (pendingItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll is read from the live view only while the dialog shows; otherwise the last stored
    // value is written.
    if (showingTrackInfo && trackInfoView != null)
    {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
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

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type is read again on each start so changes made elsewhere take effect.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to AudioService
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      final Intent playIntent = new Intent("com.brirotec.touba.audio.action.START", null, this,
                                           AudioService.class);
      playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
      bindService(playIntent, playerConnection,
                  Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered once per start and set back to null in onStop, so start and stop
    // stay paired.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
      filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
      filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
      filter.addAction("com.brirotec.touba.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio65988.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.brirotec.touba.Audio65988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.brirotec.touba.Audio65988.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.brirotec.touba.Audio65988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.brirotec.touba.Audio65988.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Runs before the service connects, so it usually shows the idle state; playerConnection
    // refreshes again once audioService is set.
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, then cancels the cache
   * sync, unbinds both services, unregisters the receivers and drops cached views.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio65988_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind service
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    // Unregister receivers
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Reset transient variables
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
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

    // Saving on every pause keeps the list position for the next restoreScrollPosition.
    saveScrollPosition();
    retainingInstance = false;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // An expandable playlist is refreshed when the user comes back: EXPANDED in the manager's
    // status triggers a new expansion, SAVED a load with a 24-hour maximum age (86,400,000 ms).
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio65988_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Handles the transport and mode buttons in the controls bar.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    final int viewId = view.getId();

    if (viewId == R.id.play)
    {
      // Play hands this playlist to the service and starts its current index, or index 0 when
      // there is no playlist.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                   audioService.getClass());
        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
        startService(intent);

        getAnalyticsEvent();
        getString(R.string.Audio65988_activity_title);
      }
    }
    else if (viewId == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
      }
    }
    else if (viewId == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
      }
    }
    else if (viewId == R.id.prev)
    {
      // Prev and next go to the service only while it plays this playlist; otherwise they only
      // move the local selection and redraw the list.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      // The shuffle button toggles between the two modes and announces the new one.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat)
    {
      final Playlist.RepeatMode repeatMode = getRepeatMode();

      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
      switch (repeatMode)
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
      }
    }
  }

  /**
   * SHUFFLE gets the active tint and SEQUENTIAL the dimmer repeatColor; any other mode resets the
   * icon and uses the dim tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button == null)
      return;
    int color;
    switch (mode)
    {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = repeatColor;
        break;
      case SHUFFLE:
        color = shuffleColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * The mode is applied to both the local playlist and the service's playlist, saved under
   * PLAYLIST_MODE and optionally announced.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service's playlist is reshuffled only when its order differs from the local one, so a
      // single shared or identically ordered playlist is not shuffled twice.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getModePreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the getters below read the new mode straight away.
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * OFF uses the plain icon dimmed; ONE_TRACK and ALL_TRACKS use the active tint, with the
   * repeat-one icon for ONE_TRACK.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view == null)
      return;
    int color;
    switch (mode)
    {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = repeatColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = shuffleColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = shuffleColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Sets the mode on the service and on the playlist, updates the indicator, saves the mode under
   * REPEAT_MODE and optionally announces it.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getModePreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void showToast(String text)
  {
    if (text == null || text.length() == 0)
      return;
    // The Toast is created once with empty text and reused afterwards.
    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null)
    {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * Stores shuffle and repeat modes under a fixed file name, apart from the activity's own
   * getPreferences file used for the scroll position.
   */
  private SharedPreferences getModePreferences()
  {
    return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored preference is used first, and it falls back to OFF when nothing is stored; the
   * playlist and then the service are consulted only if no preferences are available.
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

  private Playlist.ShuffleMode getShuffleMode()
  {
    // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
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

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences prefs = getModePreferences();
    // valueOf throws IllegalArgumentException if the stored name is not a constant of the enum.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences prefs = getModePreferences();
    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the row index saved by saveScrollPosition, or to row 0 when none is saved.
   */
  private void restoreScrollPosition()
  {
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int pos = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(pos);
    }
  }

  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      // Returns -1 when no row is fully visible, for example on an empty list, and that is stored
      // as 0.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1)
        pos = 0;
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", pos);
          // The playback state and current index are saved with the scroll position, but only when
          // a playlist exists.
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * White means the accent comes from the toolbar theme's text colour; if the theme has no
   * toolbar_theme attribute, shuffleColor keeps its previous value. repeatColor is then the
   * toolbar theme's secondary text colour based on shuffleColor, or shuffleColor itself. Play,
   * pause, prev, next, the title and the times get shuffleColor; both mode indicators get
   * repeatColor.
   */
  private void applyThemeColors(int accentColor)
  {
    // Set player colors
    if (accentColor == Color.WHITE)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        shuffleColor = accentColor;
      }
    }
    else
    {
      shuffleColor = accentColor;
    }

    repeatColor = shuffleColor;

    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      repeatColor = ThemeUtils.getSecondaryTextColor(
              ThemeUtils.getThemedContext(this, toolbarTheme), shuffleColor);


    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(shuffleColor);
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(shuffleColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) textView.setTextColor(shuffleColor);
  }

  private boolean canWriteSettings()
  {
    // From API 23 writing system settings needs the user to grant it on the settings screen; below
    // that the manifest permission is enough.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private boolean hasCellRadio()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE reports no
    // radio.
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void setTrackTitle(String text)
  {
    // Stored before the view lookup, so the text survives for onSaveInstanceState even when no
    // title view exists.
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  /**
   * The seek bar is looked up if it is not cached; the time text is reset even when no seek bar is
   * found.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  private void updatePlayPauseButtons(final boolean isPlaying)
  {
    // Pause shows only when playing and the service is on this playlist, so playback of some other
    // playlist leaves Play visible. Exactly one of the two buttons is visible.
    final boolean showPause = isPlaying && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Publishes the current playlist to the manager, then asks it to write Audio65988_playlist.json;
   * the manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    final Intent savePlaylistIntent = new Intent("com.brirotec.touba.Audio65988.PlaylistManager.action.SAVE", null,
                                                 this, Audio65988_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio65988_playlist.json");
    Audio65988_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylistIntent);
  }

  /**
   * The manager reads the JSON file if it is within the maximum age and answers with
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand from resources.
   */
  private void loadPlaylist(long maxAgeMilliseconds)
  {
    final Intent loadPlaylistIntent = new Intent("com.brirotec.touba.Audio65988.PlaylistManager.action.LOAD", null,
                                                 this, Audio65988_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                                "Audio65988_playlist.json");
    loadPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAgeMilliseconds);
    startService(loadPlaylistIntent);
  }

  // Fills the track info dialog fields from the item and optional stream metadata
  private void setTrackInfo(AudioItem itemForTrackInfo, ShoutcastInfo metadata)
  {
    String shoutcast;
    // empty() is compared by reference. With metadata, a non-empty song title is added under the
    // playlist title after a blank line. For example, title "Radio" and song "Tune" give "Radio",
    // an empty line, then "Tune". The status reads online when status is non-zero, followed by
    // listener, peak, maximum and bitrate lines.
    if (metadata != null && metadata != ShoutcastInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0 ?
          (itemForTrackInfo.title + lineSeparator + lineSeparator + metadata.getSongTitle()) : itemForTrackInfo.title;

      StringBuilder sb = new StringBuilder();
      sb.append(getString(metadata.status != 0 ?
          R.string.metadata_status_online : R.string.metadata_status_offline));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_current_listeners,
          metadata.currentListeners, metadata.uniqueListeners));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
      shoutcast = sb.toString();
    }
    else // No shoutcast metadata
    {
      trackInfoTitle = itemForTrackInfo.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are blanked, so those sections are hidden in the dialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = itemForTrackInfo.description;
  }

  /**
   * Clears the task fields at once, then posts the swap from progress dialog to info dialog to the
   * main thread, since the metadata callback may come from outside it.
   */
  private void showTrackInfo(final AudioItem itemForTrackInfo, final ShoutcastInfo metadata)
  {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(3);
            setTrackInfo(itemForTrackInfo, metadata);
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(2);
            isNewHtml(itemForTrackInfo.uri);
          }
        });
    }
  }

  private boolean isNewHtml(String url)
  {
    // A null URL counts as already failed, so no fetch starts for it.
    return url != null && !url.equals(lastBadHtml);
  }

  private boolean cacheFileExists(String fileName)
  {
    // True only when the cache service is bound, the name is non-empty and the file at the
    // service's path exists.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  // Aligns the loaded playlist with the one the service is playing and hands it to the service
  private void syncPlaylistWithService(Playlist loadedPlaylist)
  {
    // If the service already has a playlist, the loaded one is lined up with it: when the two
    // differ but have the same identity, the player's track is found in the loaded list and its
    // playback state is copied.
    if (audioService == null || loadedPlaylist == null)
      return;
    Playlist playerPlaylist = audioService.getPlaylist();
    if (playerPlaylist != null)
    {
      // Playlist.sync() is called before the matches comparison.
      Playlist.sync();
      if (!playerPlaylist.matches(playlist))
      {
        // A different playlist means the service is busy with other content, so nothing is handed
        // over.
        if (!playerPlaylist.isSamePlaylist(loadedPlaylist))
          return;
        // The player's own index is trusted only if the item at that index is the one the service
        // reports as current; otherwise the item is searched for in the loaded list, first as an
        // item and then by URI.
        int playerCurrentTrack = playerPlaylist.getCurrentIndex();
        if (playerCurrentTrack == -1
            || !AudioItem.areSame(playerPlaylist.getItem(playerCurrentTrack), audioService.getCurrentItem())) {
          AudioItem playerCurrentItem = audioService.getCurrentItem();
          if (playerCurrentItem != null) {
            playerCurrentTrack = loadedPlaylist.indexOf(playerCurrentItem);
            if (playerCurrentTrack == -1)
              playerCurrentTrack = loadedPlaylist.indexOfUri(playerCurrentItem.uri);
          } else {
            playerCurrentTrack = -1;
          }
        }
        // An index that is not found stays -1, and the loaded playlist keeps its own current
        // index.
        if (loadedPlaylist.isValidIndex(playerCurrentTrack))
          loadedPlaylist.setCurrentIndex(playerCurrentTrack);
      }
      loadedPlaylist.playbackState = audioService.getState();
    }
    // Reached when the service had no playlist or one with the same identity; the service is given
    // the loaded list to play from, with its start position reset.
    audioService.setPlaylist(loadedPlaylist);
    audioService.startPosition = 0;
  }

  /**
   * Applies the manager's results. LOADED and EXPANDED replace the playlist with the manager's
   * copy, apply the saved modes, align it with the service and refresh the list and indicators.
   * NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.brirotec.touba.Audio65988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist field is replaced: true when the service had no playlist
        // or the one this screen showed.
        boolean originalHasPlaylist = (
            audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio65988_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // Saving after a load writes the file back with the modes applied just above.
          savePlaylist();

          if (originalHasPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          // A paused track from this playlist starts the time blink, as playerConnection does on
          // connect.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
      }
      else if ("com.brirotec.touba.Audio65988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.brirotec.touba.Audio65988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean originalHasPlaylist = (
            audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio65988_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          if (originalHasPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops even if the manager had no playlist to hand over.
        stopRefreshAnimation();
      }
      else if ("com.brirotec.touba.Audio65988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Nothing to do
      }
      else if ("com.brirotec.touba.Audio65988.PlaylistManager.broadcast.ERROR".equals(action))
      {
        final String statusText = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // valueOf throws IllegalArgumentException if the status string is not a PlaylistStatus
          // name.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
          {
            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Mirrors playback broadcasts into the controls bar, but only while the service plays this
   * playlist, so another playlist's playback leaves the screen as it is.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;

      if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
      {
        final String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
        intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
        // A missing STATE extra passes null to valueOf, which then throws.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // Playing refreshes the whole controls bar, which also restarts the one-second progress
          // updates.
          case Playing:
          {
            refreshPlaybackUi();
            updatePlayPauseButtons(true); // set Button states
            stopTimeBlink(); // make sure time shows when playing again
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false); // set Button states
            startTimeBlink();
            break;
          }
          case Stopped:
          {
            resetSeekBar();
            updatePlayPauseButtons(false); // set Button states
            stopTimeBlink();
            // Reset title if it is a special status message, which is the status if
            // it is not the same as the default stopped message.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          }
          // Preparing shows the now-playing text and the pause button straight away, and zeroes
          // the position.
          case Preparing:
          {
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true); // set Button states
            stopTimeBlink(); // make sure time shows when playing again
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          }
          default:
          {
            break;
          }
        }
        // Redrawn after each state change so the rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are applied only when refreshPlaybackUi has cached the seek bar.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; if the service is stopped while a status message shows, the
        // title is blanked instead.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track)))
          nowPlaying = "";
        setTrackTitle(nowPlaying);
      } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
        // Errors replace the title text and stay there until a later state or text change.
        final String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Reports the outcome from SetRingtoneService with a toast; a missing type extra defaults to 1,
   * which is RingtoneManager.TYPE_RINGTONE.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();
      int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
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

  private void startTimeBlink() {
    if (timeBlinker != null)
      timeBlinker.start();
  }

  private void stopTimeBlink() {
    // Acts only when the time view is cached, and leaves it visible so a stop between ticks does
    // not leave it hidden.
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // Same-playlist identity is checked against whatever playlist the service currently holds.
    return (audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * With a menu item the progress layout is shown as its action view; without one,
   * progressWhenReady stays true so onCreateOptionsMenu can start it later.
   */
  private void startRefreshAnimation()
  {
    boolean deferred;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      deferred = false;
    }
    else
    {
      deferred = true;
    }
    progressWhenReady = deferred;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

    }
    // Also clears any deferred request, so a menu created later does not start a spinner.
    progressWhenReady = false;

  }

  /**
   * Looks up the seek bar again each time, so the field is valid after onStop cleared it. While
   * the service plays this playlist, it sets the bar's maximum to the duration, shows the position
   * and total time, updates the title unless a status message shows, and schedules one-second
   * updates during playback. Otherwise it disables the bar and resets times, title and buttons.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          if (trackTitleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
          int currentPosition = audioService.getPosition();
          // A position of -1 shows as 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }


          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }

        } else {
          seekBar.setProgress(0);
        }
        // A user drag seeks the service only while it plays this playlist, but the time text
        // follows the drag either way.
        seekBar
            .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

              @Override
              public void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {
                if (fromUser && audioService != null) {
                  if (isPlayingThisPlaylist())
                    audioService.seekTo(progress);
                  setCurrentTime(TimeFormatter
                      .format(progress));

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
      }

      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /** Restarts the pass that lines the cache entries up with the files and the player. */
  private void syncCache()
  {
    // A running pass is cancelled first, so results from an older playlist or binding are not
    // applied.
    if (cacheSyncTask != null)
      cacheSyncTask.cancel(true);
    cacheSyncTask = new CacheSyncTask();
    // The task reads the playlist and services through this reference during its background work.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * Refreshes list view with current playlist
   */

  private void refreshPlaylistView()
  {
    // The first call creates the adapter, with this activity as the click and context menu
    // listener; later calls just swap in the current playlist. The scroll position is restored and
    // a cache sync started on every call.
    if(recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                  playlist, R.layout.audio_list_row_audio65988));
    }
    else
    {
      PlaylistAdapter mainAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (mainAdapter != null)
      {
        mainAdapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();
    syncCache();

    // Autoplay needs both a playlist and the service; otherwise the request waits for
    // playerConnection.
    if (playlist == null || audioService == null) {
      return;
    }
    // The requested track starts only if the service is stopped, or paused on another playlist;
    // the request is cleared either way, so it runs at most once.
    if (autoPlayTrack >= 0) {
      boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !serviceHasPlaylist)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (refreshOnLoad) {
      boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() ||
          (audioService.isPaused() && !serviceHasPlaylist)) {
        playTrack(0);
      }
    } else {
      return;
    }
    refreshOnLoad = false;
  }

  /**
   * Background pass that lines cache entries up with the files on disk and with what the player is
   * doing; it returns whether anything changed, so the list is redrawn only then.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio65988 activity;
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changesMade = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // With caching off, every downloaded flag is cleared, because the flag is kept only when
        // caching is on and the file exists.
        boolean autoDelete = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // currentItem matters only when serviceHasPlaylist is true, so the empty item used
          // otherwise changes no result below.
          AudioItem currentItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // Checking isCancelled on each item lets syncCache or onStop stop a long pass part way
          // through.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)
              continue;
            String itemUri = item.uri;
            boolean currentTrack = item.isSameAs(currentItem);
            if (activity.audioCacheService.hasCacheEntry(itemUri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
              // A downloaded flag whose file is gone, or which is kept while caching is off, is
              // cleared.
              if (cacheItem.downloaded) {
                if (!(autoDelete && activity.cacheFileExists(cacheItem.fileName))) {
                  activity.audioCacheService.setDownloaded(itemUri, false);
                  changesMade = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (autoDelete && activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(itemUri, true);
                } else {
                  activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                }
                changesMade = true;
              }
              // Begin downloading queue if auto-download is enabled
              CacheItem.CacheState initialState = cacheItem.state;
              // Queued entries are started only when auto-download is on and the item is
              // downloadable and not a live stream.
              if (autoDownload && initialState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.downloadFile(item.uri);
                }
              } else if ((initialState == CacheItem.CacheState.PLAYING || initialState == CacheItem.CacheState.STREAMING)
                  && (!serviceHasPlaylist || !currentTrack)) {
                activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                changesMade = true;
              }
            }
            // The current track gets STREAMING, PLAYING or PAUSED from the service; when the
            // service is stopped, its entry is left as it is.
            if (serviceHasPlaylist && currentTrack) {
              CacheItem.CacheState newState;
              if (activity.audioService.isPlaying()) {
                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              } else if (activity.audioService.isPaused()) {
                newState = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }
              activity.audioCacheService.setStatus(itemUri, newState);
              changesMade = true;
            }
          } // next playlist item
        } else { // audioService is null
          // Without the service only the download flags are reconciled; playback states are left
          // alone.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null)
              continue;
            String itemUri = item.uri;
            if (activity.audioCacheService.hasCacheEntry(itemUri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
              if (cacheItem.downloaded) {
                if (autoDelete && activity.cacheFileExists(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setDownloaded(itemUri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (autoDelete && activity.cacheFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setDownloaded(itemUri, true);
                } else {
                  activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                }
              }
              changesMade = true;
            }
          } // next playlist item
        }
      } else if (activity.playlist != null) {
        AudioCacheService audioCacheService = activity.audioCacheService;
      }
      return changesMade;
    }

    @Override
    protected final void onPostExecute(Boolean changesMade)
    {
      // Skipped after cancellation, and when nothing changed, to avoid a needless redraw.
      if (!isCancelled() && changesMade.booleanValue() && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  // Toggles the current time display while playback is paused
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        // INVISIBLE keeps the view's space, so the layout does not shift while the time blinks.
        if (timeHidden)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        timeHidden = !timeHidden;
      }
    }
  });

  /**
   * Updates the seek bar and time once per second and reschedules itself only while the service is
   * playing; it stops once seekBar is cleared in onStop or the service goes away.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        // A position of -1 shows as 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private static String getAnalyticsEvent()
  {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  // Builds the "listening to" text for Share
  private String buildNowPlayingText(AudioItem item)
  {
    // Adds album, artist and year in brackets after the title, comma-separated and skipping empty
    // ones, then the URL for remote items; with no title only the URL is used. For example title
    // "T" with album "B", no artist, year "D" and a remote uri U gives "T (B, D) U", wrapped in
    // the listening_to string.
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveAlbum || haveArtist || haveYear)
        {
          title += " (";
          if (haveAlbum)
          {
            title += album;
            if (haveArtist)
              title += ", " + artist;
            if (haveYear)
              title += ", " + year;
          }
          else if (haveArtist)
          {
            title += artist;
            if (haveYear)
              title += ", " + year;
          }
          else if (haveYear)
          {
            title += year;
          }
          title += ")";
        }
        if (item.isRemote())
        {
          if (title.length() > 0)
            title += " ";
          title += item.uri;
        }
        text = title;
      }
      else
      {
        String url = item.uri;
        if (url != null && url.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is assumed to be a ServiceBinder that holds a reference to the service.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;

      // Selects the shared cache data file and prefetches this screen's own file, then reconciles
      // entries against the current playlist.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.prefetch("Audio65988_cache.dat");
      syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      // Only the flag and pendingTask are cleared; audioCacheService keeps its last value.
      pendingTask = null;
    }
  };

  /**
   * Connects the SeekBar time display to music playback via service binding
   */

  private ServiceConnection playerConnection = new ServiceConnection() {
    // Once bound, refreshes the controls, starts the blink if this playlist is paused, and settles
    // which playlist both sides use, then starts any pending autoplay and updates the mode
    // indicators.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Get service
      audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      refreshPlaybackUi();

      // Blink the time while paused
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }

      if (playlist != null && audioService != null)
      {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist is adopted only if it has the same identity; a different
        // one is left playing and this screen keeps its own list. An empty or missing service
        // playlist is replaced by this screen's playlist.
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
        {
          // Adopt the service's playlist if it is the same one
          if (playlist.isSamePlaylist(audioServicePlaylist))
          {
            // Adopting the service's object means both sides share one instance, so index changes
            // made by either are seen by the other.
            playlist = audioServicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;

            if (playlistAdapter != null)
            {
              playlistAdapter.setPlaylist(audioServicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // A requested track takes priority over refreshOnLoad, and both requests are cleared after
        // use so a rebind does not replay them.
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
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
}
