/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and a
 * per-track context menu for downloading, track info, sharing and setting system sounds. Playback
 * runs in AudioService and downloads in AudioCacheService, both bound in onStart and unbound in
 * onStop. State comes back through local broadcasts from the player, the playlist manager and the
 * ringtone service. The playlist is built straight from resource arrays, or loaded and expanded by
 * Audio67594_PlaylistManager, whose results arrive as broadcasts. The playlist and audioService
 * fields are shared by every handler, and isPlayingOurPlaylist decides whether service state is
 * reflected in the controls.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and its own context-menu and
 * item-click listener for PlaylistAdapter, which is why refreshPlaylistView passes this three
 * times to the adapter.
 */
public class Audio67594 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;
    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it with
     * the key "none".
     */
    private static AdGate adGate = new AdGate();

    protected RecyclerView playlistView;
    /**
     * Kept so saveListState can read the first fully visible row and restoreListScroll can scroll
     * back to it.
     */
    protected LinearLayoutManager playlistLayoutManager;

    private boolean retainingInstance;
    /**
     * Guards the cache service bind in onStart and the unbind in onStop, so the connection is
     * bound at most once per start/stop cycle.
     */
    private boolean cacheServiceBound;
    private boolean needsAutoPlay;

    /**
     * True when the track list must be expanded by the playlist manager instead of built in place.
     * It is saved in the instance state and decides whether onRestart reloads and whether onStop
     * saves the playlist file.
     */
    private boolean playlistExpandable;

    /**
     * Tint for play, pause, prev, next and the time and title text, and for shuffle or repeat when
     * they are on; applyThemeColors overwrites both colors from the theme or the caller.
     */
    private int activeControlColor = -536870913;
    private int inactiveControlColor = -536870913;
    /**
     * Only set when applyColors receives a value other than -1; otherwise the controls keep their
     * layout background.
     */
    private int controlsBackgroundColor;

    /**
     * Null until onCreateOptionsMenu runs, and also null when the refresh item is removed because
     * refreshAvailable is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the menu item exists, so onCreateOptionsMenu can start the
     * spinner later; also saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean refreshAvailable;

    /**
     * Assigned in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so onCreate must run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one cache pass is kept: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background fetch feeding the track info dialog; cancelled in onDestroy and when the progress
     * dialog is cancelled, and cleared by the listeners once results arrive.
     */
    private TrackInfoTask pendingInfoTask;
    /**
     * Set from the binder in serviceConnection and read by almost every handler, so every use is
     * null-checked.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The list shown on screen. When the service already holds the same playlist, this field is
     * replaced by the service's instance so both share one current index and playback state.
     */
    private Playlist playlist;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, saved while it is showing and reapplied when the
     * dialog's description is filled.
     */
    int trackInfoScrollY;
    /**
     * Stays -1 here; it is only passed to StationNames.getName when share text comes out empty.
     */
    int playingIndex = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra; consumed once by the
     * service connection or by refreshPlaylistView and then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound request
     * waiting on a permission; -1 means none. They survive the trip to the system settings screen
     * and the permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * One reused Toast, so a new message replaces the text of the visible one instead of queuing
     * another.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing; compared with the
     * no_track string and saved as "StatusText".
     */
    private String trackTitle;
    /**
     * The view fields are looked up lazily and cached; onStop and playTrack null trackTitleView
     * and seekBar so the next update finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog each time that dialog
     * is shown.
     */
    private View trackInfoView;
    private PlaybackTimer trackInfoTask;

    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it,
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Contents of the track info dialog, filled by the fetch listeners or showTrackInfo and saved
     * in the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Saved as "GettingTrackInfo" so onCreate knows a fetch was
     * under way, and read by onPrepareDialog for dialog 3.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose metadata fetch failed with code -1 or -3; isNotLastBadHtml
     * then skips fetching it again. Volatile so a write from the fetch listener is seen by later
     * reads on any thread.
     */
    volatile String lastBadHtml;

    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from bindService until
     * onStop, and together they keep onStart from binding twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and the share action; all start enabled and nothing in
     * this class turns them off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean timeBlinkVisible = false;
    /**
     * Each tick flips the current time label between visible and invisible, which makes the
     * elapsed time blink while playback is paused; stopTitleBlink ends it and leaves the label
     * visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the UI thread, so task listeners post dialog changes through it
     * back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio67594_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A controlsColor of -1 leaves the controls background as laid out; the foreground colors are
     * always passed on to applyThemeColors.
     */
    @Override
    protected void applyColors(int controlsColor, int onControlsColor) {
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(onControlsColor);
    }

    /**
     * Works out activeControlColor from the caller or the toolbar theme's text color, then derives
     * inactiveControlColor from the theme's secondary text color with the active color passed in.
     * If onControlsColor is -1 and no toolbar theme attribute exists, the active color keeps its
     * previous value.
     */
    private void applyThemeColors(int onControlsColor) {
        // -1 means: derive the control color from the toolbar theme.
        if (onControlsColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                onControlsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeControlColor = onControlsColor;
            }
        }
        else {
            activeControlColor = onControlsColor;
        }

        // Starts inactive equal to active, so without a toolbar theme the shuffle and repeat
        // indicators look the same on and off.
        inactiveControlColor = activeControlColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeControlColor);
        }

        // Play, pause, prev, next and the texts take the active color; shuffle and repeat start
        // with the inactive one and are recolored later by updateShuffleIndicator and
        // updateRepeatIndicator.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeControlColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeControlColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeControlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeControlColor);
        }

    }

    @Override
    public void reloadAds() {
        // Besides the base ads, reloads the in-content ad container, which onCreate loaded once.
        super.reloadAds();

        LinearLayout contentAdContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdContainer);

    }

    /**
     * Each key written here is read back in onCreate under the same name, so a rename must change
     * both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Loading HTML should not be restarted if it previously failed.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll position is read from its scroll view only while it is showing;
        // otherwise no value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // The pending-spinner flag is stored so a refresh still running in the manager keeps its
        // spinner after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackTitle);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // Only playlists that come from the playlist manager are refreshed here, by reading the
        // status the manager recorded.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio67594_PlaylistManager.readStatus(this);
            // A previously expanded playlist is expanded again; a saved one is reloaded from its
            // file if it is no older than one day (1000 × 60 × 60 × 24 = 86,400,000 ms). Any other
            // status leaves the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long MAX_AGE = 1000L * 60 * 60 * 24;
                loadPlaylist(MAX_AGE);
            }

        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the list scroll position and the playlist's state and current track before the
        // activity can be stopped.
        saveListState();

        retainingInstance = false;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A running track info fetch is cancelled so its listener does not touch the dialogs of a
        // destroyed activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;

        // Dropping the service reference makes the null checks in receivers and listeners skip any
        // service call that arrives late.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Turns player broadcasts into control updates. Every broadcast is ignored unless the
     * service's playlist is this activity's playlist, so a different screen's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the state extra is missing or not a PlaybackState name,
                // so the service must always send a valid name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: show its text, show the pause button, stop any
                    // blink and reset the seek bar and elapsed time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Playing: {
                        // Reloads duration, position and title from the service; this also starts
                        // the one-second progress updater.
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;
                    }

                    // Paused keeps the position but blinks the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    }

                    case Stopped: {
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless it already shows the no_track text, which
                        // stays as it is.
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Rows show playback state, so the whole list is redrawn after any state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached;
                // refreshPlaybackControls will fetch the real position later.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            }
            else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped and the title shows
                // something other than no_track, the title is blanked instead: a stopped service
                // reporting "Song" while the title reads "Song" ends with an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);

            }
            else if (!"com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirotec.touba.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }

            }

        }

    }

    /**
     * Reports the outcome of SetRingtoneService as a toast naming the sound type. A missing type
     * extra defaults to 1 (ringtone); getSoundTypeName throws for any type other than 1, 2 or 4.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            }
            else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }

        }

    }

    /**
     * Applies results from Audio67594_PlaylistManager. LOADED and EXPANDED adopt the manager's
     * current playlist, NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status
     * stops the refresh spinner. PLAYLIST_SAVED is registered but needs no action here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service should receive the new list
                // if it has none yet or still holds the list being replaced.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap so the loaded playlist keeps the user's
                // shuffle and repeat choices instead of whatever was stored with it.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio67594_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service carry its current track over to the new list before the
                    // view and indicators are redrawn from it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Writes the adopted playlist back through the manager so the file matches
                    // what is shown.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackControls();

                    // The service may already be paused on this playlist, in which case the
                    // elapsed time starts blinking at once.
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }

                }

            }
            else if ("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the tracks are expanded from resources; the outcome
                // arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            }
            else if ("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, except nothing is saved here:
                // expandPlaylist asked the manager to save after expanding.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio67594_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // The spinner stops even when the manager has no playlist, so a refresh cannot
                // spin forever after an empty result.
                stopRefreshAnimation();

            }
            else if ("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws on a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles the player binding: stores the service, updates the controls, reconciles playlists
     * and runs a pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service that may return null, which is why the
            // following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackControls();

            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An idle service with no or an empty list receives this activity's playlist,
                // starting at position 0 without auto-play.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both sides hold the same playlist, the activity adopts the service's
                    // instance and points the adapter at it, so current index and state are
                    // shared. A service playing a different playlist is left untouched.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A track requested by the launch intent is played once, now that the service
                // exists; the request is then cleared.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // The indicators are redrawn even without a playlist, because the effective modes can
            // also come from preferences or the service.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept and its calls stay
            // null-checked.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After binding, the cache service is pointed at its data file, prefetches this
            // screen's cache file, and then a sync pass reconciles every row with it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio67594_cache.dat");
            syncCache();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            trackInfoTask = null;
        }
    };

    /**
     * Produces "audio_event"; the callers do not use the value.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is read from the podcast preferences on every start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop, so broadcasts are handled only
        // while the activity is started.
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
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio67594.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Resets or refreshes the controls right away; the service may not be connected yet, in
        // which case they show the idle state until onServiceConnected runs.
        refreshPlaybackControls();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Manager-built playlists are saved on stop unless the manager is already writing one.
        if (playlistExpandable && !Audio67594_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are cleared with the unbind so the next onStart binds again.
        if (serviceBound) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;

        }
        if (cacheServiceBound) {
            this.unbindService(cacheServiceConnection);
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

        // Views are forgotten so the next update looks them up again instead of using stale
        // references.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any deferred request; a refresh still running resumes its spinner
        // only through onCreate's isExpanding check.
        stopRefreshAnimation();

    }

    /**
     * Shows the progress action view on the refresh item if it exists; otherwise it records the
     * request in refreshAnimating so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {
            // Started once the menu item exists.
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Removing the action view restores the normal refresh icon.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshAnimating = false;
    }

    /**
     * Asks the playlist manager service to read Audio67594_playlist.json, accepting it only if it
     * is no older than maxAgeMillisecs; with 0 it never qualifies. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.brirotec.touba.Audio67594.PlaylistManager.action.LOAD", null, this, Audio67594_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67594_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE request is
     * sent, so it is in place when the service handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio67594.PlaylistManager.action.SAVE", null, this, Audio67594_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67594_playlist.json");
        Audio67594_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Gives newPlaylist to the service while trying to keep the service's current track. Callers
     * have already stored newPlaylist in the playlist field before calling.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Refreshes shared playlist state before the service's list is compared with the
                // current one.
                Playlist.sync();
                if (!serviceList.matches((Object) playlist)) {
                    // The service is playing a different playlist, so it keeps its own list and
                    // nothing is handed over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = serviceList.getCurrentIndex();
                    // The service's current index is trusted only if the item there is the one
                    // actually playing. Otherwise that item is searched in the new list, first as
                    // an item and then by URI: if it sits at index 5 in the new list, index
                    // becomes 5.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                    // An index not found (-1) or out of range leaves the new list's current track
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service had a list, so the rows show the
                // right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, restarts the cache sync and
     * then runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            // The adapter is created only once; later calls just swap in the current playlist.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67594));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        syncCache();

        if (playlist != null && audioService != null) {
            // Auto-play runs here only while the service is stopped, or paused on another playlist.
            // The request is cleared either way, so it is tried once.
            if (autoPlayIndex >= 0) {
                // For example, auto-play index 2 from the launch intent plays track 2 if the
                // service is stopped, but is dropped if the service is already playing anything.
                boolean playing = (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())));
                if (playing) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                needsAutoPlay = false;
            }
            else if (needsAutoPlay) {
                boolean playing = (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())));
                if (playing) {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }

    }

    /**
     * Makes index current, gives the playlist to the service and asks it through startService to
     * play that track, binding first if needed. Nothing is played unless the adapter returns an
     * item for index and the service is connected; playlistView must not be null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // The play action is sent through startService so playback continues as a started
                // service after the activity unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                this.startService(intent);

                // Forces the title view to be looked up again on the next update.
                trackTitleView = null;

                // When not yet bound, binding with the same intent connects the service, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackControls();
                }

            }
        }
    }

    /**
     * Brings the seek bar, buttons, times and title in line with the service. The seek bar is
     * looked up again each call and everything is skipped if the layout has none.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean active = (audioService != null && isPlayingOurPlaylist());
        // When the service is missing or playing another playlist, the controls show an idle
        // state: disabled bar, 0:00 times and the no_track title.
        if (!active) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
        else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar range equals the track duration, so positions from the service map
                // one to one onto progress values.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when nothing meaningful is shown yet, so an error or
                // a blank title set by a broadcast is not overwritten.
                if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                String currentTime = "0:00";
                int position = audioService.getPosition();
                // A position of -1 is shown as progress 0 and 0:00; a duration of -1 gives a total
                // of 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTime);

                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalTime);

                // Starts the one-second updater only while playing; it reschedules itself until
                // playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek: a drag seeks the service when it plays this playlist,
                    // and the elapsed label follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        String currentTime = TimeFormatter.format(progress);
                        setCurrentTimeText(currentTime);
                    }
                }
            });

            // Pause is shown while the service is playing, play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Polls the service position once a second and updates the bar and elapsed label; it stops
     * rescheduling as soon as the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
                else {
                    // Progress is set to -1 when the service has no position, and the label reads
                    // 0:00.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Continue timer.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            }

        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = (playing && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Requires the current time view; the view is made visible so a blink stopped mid-cycle never
     * leaves the time hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitleText(String text) {
        // The text is stored before the view lookup so later comparisons see it even when the view
        // does not exist yet.
        trackTitle = text;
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

    /**
     * True only when the service is connected, a playlist exists and the service holds that same
     * playlist; every control update is gated on this.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio67594_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID keeps the inflated view's own
        // id instead of overriding it. If inflation returns nothing the stub is hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // All control buttons route to onClick, which branches on the view id.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip re-measuring itself
        // when the adapter changes.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // Set when a track info fetch was in progress at save time; it forces a fresh playlist
        // load with a maximum age of 0.
        boolean hadTrackInfoCompletedBeforeCreate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Loading HTML should not be restarted if it previously failed.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfoCompletedBeforeCreate = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                // The saved title is shown before the service connects.
                setTrackTitleText(trackTitle);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        // The auto-play request is read only on a fresh launch, so recreation never replays a
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // If the manager is already loading, no second load is started; the LOADED or NOT_LOADED
        // broadcast will deliver the playlist.
        final boolean isPlaylistLoading = Audio67594_PlaylistManager.isLoading(this);
        if (!isPlaylistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67594_track_types, R.array.Audio67594_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                final long MAX_AGE;
                // Normally a saved file up to a day old is accepted; when track info was showing
                // or being fetched, MAX_AGE is 0 so the file never qualifies and the manager
                // answers PLAYLIST_NOT_LOADED, which starts an expansion.
                if (hadTrackInfoCompletedBeforeCreate || showingTrackInfo) {
                    MAX_AGE = 0L;
                }
                else {
                    MAX_AGE = 1000L * 60 * 60 * 24;
                }
                loadPlaylist(MAX_AGE);
            }
            else {
                // Plain resource playlists are built synchronously from the track arrays, with the
                // effective modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio67594/playlist_22";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio67594_track_files, R.array.Audio67594_track_titles, R.array.Audio67594_track_descriptions, R.array.Audio67594_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // During a load in progress the expandable flags come from resources only on a fresh
            // launch; after recreation the saved values are kept.
            if (savedInstanceState == null) {
                refreshAvailable = Playlist.isExpandable(this, R.array.Audio67594_track_types, R.array.Audio67594_track_files);
                playlistExpandable = refreshAvailable;
            }

            // A refresh still running in the manager gets its spinner back, deferred until the
            // menu exists if necessary.
            if (Audio67594_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        }

        setVolumeControlStream(3);

        LinearLayout contentAdContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the control color from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
     * fetched; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing dialog 2 in either way clears showingTrackInfo, so it is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and forgets the item; removeDialog makes the
                        // next showDialog(3) build a new dialog, which triggers a new fetch in
                        // onPrepareDialog.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

        // With shareActionEnabled the share item is always shown in the toolbar with the share
        // icon; otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item exists only for manager-built playlists, and a spinner requested
        // earlier starts here now that the item is available.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index;
     * onContextItemSelected decodes both. The sound and share entries are added even when the item
     * cannot be read.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (audioCacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
                    if (cacheItem.downloaded) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete_download);
                    }
                    else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play_stream);
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play_stream);
                        menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    }
                    // Pause and stop appear only for the service's current track on this playlist,
                    // and pause only while it plays; rewind is offered for every cacheable track.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        if (audioService.isPlaying()) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; devices without one see only notification,
            // alarm and share.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches the context entries built in onCreateItemContextMenu by group id, with the
     * playlist index in the item id. Cases 12, 16, 17 and 19 may only build an intent, which is
     * started after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Items without an index belong to the base class's menu.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logEvent = false;
        Intent intent = null;

        switch (item.getGroupId()) {
            // Sound groups go straight to the storage permission step when settings can be
            // written; otherwise the write-settings screen is requested first and onActivityResult
            // resumes from there.
            case 1: { // Set ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionsForSound(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                break;
            }

            case 2: { // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionsForSound(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                break;
            }

            case 3: { // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionsForSound(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                break;
            }

            case 4: { // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackInfo = buildNowPlayingText(audioItem);
                            // Falls back to the station name when the item yields no text.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, StationNames.getName(this, playingIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);

                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }

                break;
            }

            case 6: { // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is remembered and dialog 3 shown; onPrepareDialog for dialog 3
                        // starts the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play request is wrapped in a PendingIntent so the cache service can
                        // fire it after the download. Fresh request codes from IdGenerator keep
                        // this and the nested load PendingIntent from being treated as the same
                        // PendingIntent.
                        final int REQUEST_CODE = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio67594_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                        }
                        // The nested load intent lets the receiver reload Audio67594_playlist.json
                        // when the playlist with this id is not in memory.
                        Intent loadIntent = Audio67594_PlaylistManager.createLoadIntent(this, "Audio67594_playlist.json");
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, REQUEST_CODE, playIntent, 0);

                        if (autoplayIntent != null) {
                            // Calls the bound cache service directly; when it is not bound, the
                            // same download with auto-play is requested through a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }

                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }

                break;
            }

            case 12: { // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download request is only built here
                        // and started after the switch.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                        }
                    }
                }

                break;
            }

            case 13: { // Cancel Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Playing the downloaded copy and streaming both go through playTrack.
            case 14:
            case 15: { // Play
                playTrack(index);

                logEvent = true;
                break;
            }

            case 16: { // Pause
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist; the intent is started after the switch.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            }

            case 18: { // Reset Position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the player seeks to 0 and the stored progress is
                    // cleared; for any other track only the stored progress is cleared, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: { // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion is requested by intent when the cache service is not bound and
                        // done directly otherwise.
                        if (audioCacheService == null) {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        if (intent != null) {
            this.startService(intent);
        }

        if (logEvent) {
            eventName();

            getString(R.string.Audio67594_activity_title);
        }

        return true;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the effective modes, with repeat
     * off as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; handled stays false for the shuffle entries and for repeat entries
     * when no playlist exists, so those also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent intent = null;

        switch (id) {
            case R.id.refresh: { // Refresh
                // Refresh stores the scroll position first, then asks the manager to rebuild the
                // list from resources.
                saveListState();
                expandPlaylist();

                eventName();

                getString(R.string.Audio67594_activity_title);
                handled = true;

                break;
            }

            case R.id.share: { // Share
                String trackInfo = "";
                // Share text is built from the service's now-playing text plus the URI of a remote
                // item. For a title "News" and a remote URI the result is the listening_to text
                // for "News", a space and the URI. Without a track it comes from the playlist's
                // current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackInfo = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackInfo = buildNowPlayingText(audioItem);
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, StationNames.getName(this, playingIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);

                this.startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            }

            // Always shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Loads the shuffle icon and tints it active only for SHUFFLE; SEQUENTIAL and other modes use
     * the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveControlColor;

            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                case SHUFFLE: {
                    color = activeControlColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's list, redraws the indicator, stores
     * the mode under "PLAYLIST_MODE" and shows message if non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service already shares this playlist's order, for example the same
                // instance, it is not shuffled a second time; otherwise it gets its own shuffle.
                boolean newShuffle = (playlist != null) ? !serviceList.hasSameOrder(playlist) : true;
                if (newShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; getSavedShuffleMode reads it back and takes precedence
                // over the playlist's own mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the indicator and stores it under
     * "REPEAT_MODE", which getSavedRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Compares with the platform's "mounted" storage state; read-only or removed media count
        // as not mounted.
        return "mounted".equals(state);
    }

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveControlColor;

            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeControlColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeControlColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Before Android M apps need no runtime grant to write system settings, so this reports true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; cancelling
     * the dialog calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request, then offers the system screen that grants this package write access
     * to settings. It is opened with request code 50; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brirotec.touba"));
                        Audio67594.this.startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Needs external storage write permission before setting a sound. With permission it calls
     * setAsSound; otherwise it asks, with a rationale dialog when the platform wants one. The
     * request code equals type, so onRequestPermissionsResult knows which sound was meant.
     */
    private void requestPermissionsForSound(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionItem = index;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio67594.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Menu types map to sound types: 1 and 2 stay the same, while 3 (alarm) becomes 4, the
        // value getSoundTypeName and SetRingtoneService use for alarms.
        switch (type) {
            case 1: {
                setAsSound(index, 1);
                break;
            }

            case 2: {
                setAsSound(index, 2);
                break;
            }

            case 3: {
                setAsSound(index, 4);
                break;
            }

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Request codes 1 to 3 are the menu types; a granted first result sets the sound for the
     * remembered index. The pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingPermissionItem, 1); // Ringtone
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingPermissionItem, 2); // Notification
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingPermissionItem, 4); // Alarm
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Back from the settings screen with access granted, the remembered request
                // continues to the storage permission step.
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestPermissionsForSound(pendingPermissionType, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();

        getString(R.string.Audio67594_activity_title);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent = null;

        int id = view.getId();

        if (id == R.id.play) {
            // Play hands this playlist to the service and plays its current index, so pressing
            // play after browsing with prev or next starts the selected track.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);

                intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                startService(intent);

                eventName();

                getString(R.string.Audio67594_activity_title);
            }

        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }

        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next are sent to it; otherwise only
            // the local selection moves and the list is redrawn.
            if (isPlayingOurPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }

        }

    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // Cancels any running pass first, so at most one reconciliation runs at a time.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The answer arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING status,
     * and either stops the spinner started here.
     */
    private void expandPlaylist() {
        final Context context = getApplicationContext();
        Intent intent = new Intent("com.brirotec.touba.Audio67594.PlaylistManager.action.EXPAND", null, context, Audio67594_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67594/playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.playlistId = getClass().getName();
        // The manager is seeded with an empty playlist carrying this screen's key, source, modes
        // and id before the EXPAND request is sent.
        Audio67594_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67594_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67594_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67594_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67594_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67594_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        startRefreshAnimation();

    }

    // SharedPreferences

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.brirotec.touba.AudioActivity", 0);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
     * background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, line and text only when the value is non-empty, otherwise all three
                // are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    String text;

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing title is shown as the track_has_no_title text instead of an
                        // empty field.
                        text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }

                break;
            }

            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams are queried for stream metadata, unless this URI already
                    // failed, in which case the dialog opens with the item's own fields.
                    if (audioItem.type.isLiveStream()) {
                        if (isNotLastBadHtml(audioItem.uri)) {
                            MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Any fetch error closes the progress dialog on the UI thread
                                    // without opening the info dialog.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }

                                    // Codes -1 and -3 mark this URI as failed, so the next request
                                    // for it skips the fetch.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                }

                            };

                            pendingItem = audioItem;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            pendingInfoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});

                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }

                    }
                    else {
                        pendingItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist,
                                    final String year) {
                                // The fetched tags are written into the item so share text built
                                // from it later includes artist, album and year.
                                audioItem.artist = artist;
                                audioItem.album = album;
                                audioItem.year = year;

                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Dialog changes are posted to the UI thread: the progress
                                    // dialog closes, the fields are filled with no stream section,
                                    // and dialog 2 opens.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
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

                        // Asset tracks are read from the app's assets with the playlist folder
                        // prepended, so folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; an
                        // empty or missing folder uses the URI alone.
                        if (audioItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            pendingInfoTask = infoTask;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                                infoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }

                        }
                        else {
                            // Any other track is examined by URI with StreamInfoTask, using the
                            // same listener as assets.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});

                        }

                    }

                }
                else {
                    // With no pending item, the progress dialog is simply closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }

            default:
                break;

        }

    }

    /**
     * Closes the progress dialog and opens the info dialog for a live stream or an unreadable
     * asset. Metadata identical to ShoutcastInfo.empty() counts as none and leaves the stream
     * section empty; otherwise the song title is appended after a blank line and a status summary
     * is built.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        pendingInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads online, zero offline, followed by current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBadHtml(audioItem.uri);
                }
            });
        }

    }

    private boolean isNotLastBadHtml(String url) {
        // A null URL counts as bad, so no fetch is attempted for it.
        return url != null && !url.equals(lastBadHtml);
    }

    boolean cachedFileExists(String fileName) {
        // A cached file counts only when the cache service is bound, the name is non-empty and the
        // file exists at the path the service reports.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks storage, playlist, item, live stream and, for the ringtone type, a phone radio before
     * asking SetRingtoneService to install the track; each failed check shows a toast instead.
     */
    private void setAsSound(int playlistIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // 1 is the ringtone type.
                    if (!hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);

                    this.startService(intent);

                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Accepts only sound types 1, 2 and 4; anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeId;
        switch (soundType) {
            case 1:
                typeId = R.string.ringtone;
                break;
            case 2:
                typeId = R.string.notification_sound;
                break;
            case 4:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeId);
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        // Without a telephony manager the device is treated as having a phone.
        return true;
    }

    /**
     * Builds share text: the title with its available artist, album and year in parentheses, then
     * the URI for remote items, all inside the listening_to string. Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". Without a title, the URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    trackInfo = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    trackInfo = title;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * The saved mode wins whenever preferences are available, and when the key is absent it reads
     * as SEQUENTIAL; so the playlist and service fallbacks apply only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Same precedence as the shuffle mode, with OFF as the stored and final default.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf throws if the stored name is not a ShuffleMode, so only names written
            // by setShuffleMode should be stored under this key.
            result = Playlist.ShuffleMode.valueOf(text);
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(text);
        }
        return result;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) plus the playlist's
     * playback state and current track in the activity's own preferences.
     */
    private void saveListState() {
        if (playlistLayoutManager != null) {
            int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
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

    /**
     * Scrolls back to the row saved by saveListState, defaulting to the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }

        }

    }

    /**
     * Background pass that lines each playlist row's cache record up with the files on disk and
     * with the player. It returns whether any record changed, and onPostExecute then redraws the
     * list. It reads the activity's fields through the activity reference set by syncCache.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio67594 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;

            Playlist updatePlaylist = activity.playlist;
            if (updatePlaylist != null && activity.audioCacheService != null) {
                final boolean CACHING_ENABLED = CacheSettings.isCacheEnabled();
                final boolean AUTO_DOWNLOAD = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean audioPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and the checks below compare every row against it.
                    AudioItem currentItem = audioPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int SIZE = activity.playlist.size();
                    for (int i = 0; i < SIZE && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A row marked downloaded loses the mark when caching is off or
                                // its file is gone; a row in DOWNLOADED state without the mark
                                // gets the mark if the file exists, or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(CACHING_ENABLED && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (CACHING_ENABLED && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is taken from the record read before the updates
                                // above, so changes made in this iteration are not seen by the
                                // checks below.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued downloadable non-live rows start
                                // downloading; playing or streaming marks on rows that are not the
                                // service's current track are reset to STOPPED.
                                if (AUTO_DOWNLOAD && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!audioPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays it, or PAUSED while it is paused.
                            if (audioPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }

                }
                else {
                    // Without the player only the downloaded flags and DOWNLOADED states are
                    // reconciled, since no row can be current.
                    final int SIZE = activity.playlist.size();
                    for (int i = 0; i < SIZE && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(CACHING_ENABLED && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (CACHING_ENABLED && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled pass never redraws, so only the newest pass started by syncCache updates
            // the list.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

}
