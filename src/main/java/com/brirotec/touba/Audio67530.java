/*
 * Shows one fixed playlist of audio tracks with transport buttons, a seek bar, shuffle and repeat
 * indicators, a track-info dialog and a per-track context menu. Playback itself runs in
 * AudioService: the activity binds to it in onStart, sends it play, pause, stop, previous and next
 * commands as start intents, and follows it through local broadcasts. The playlist is either built
 * directly from resource arrays or loaded and expanded by Audio67530_PlaylistManager, which
 * answers with broadcasts that replace the activity's playlist and hand it to the bound audio
 * service. The activity also binds to AudioCacheService, and a CacheSyncTask matches cache entries
 * against files on disk and against the player's current track. Setting a track as ringtone,
 * notification or alarm sound first passes the write-settings and storage permission steps, then
 * goes to SetRingtoneService.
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
 * Implements the button click listener and the two PlaylistAdapter callbacks, so the adapter
 * created in refreshPlaylistView reports row taps and long presses back to this activity.
 */
public class Audio67530 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    // MAIN PROPERTIES

    private AudioService audioService;                  // the Audio Service
    /**
     * Null until cacheConnection connects; every use in this class first tests it and falls back
     * to start intents aimed at AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;             // the cache service
    /**
     * Set in onStart and cleared in onStop, so service broadcasts reach the activity only while it
     * is started.
     */
    private AudioServiceReceiver audioReceiver;         // receiver for intents from the Audio Service
    private SetRingtoneReceiver ringtoneReceiver;       // receiver for intents from the ringtone service
    private PlaylistManagerReceiver playlistReceiver;   // receiver for intents from the Playlist Manager
    /**
     * Set true by playerConnection and set false in onStop after unbinding or by
     * onServiceDisconnected.
     */
    private boolean serviceBound = false;               // whether or not the Audio Service is bound
    /**
     * Set when bindService is called in onStart or playTrack, and cleared only in onStop while
     * serviceBound is true; it keeps onStart from issuing a second bind while one is in flight.
     */
    private boolean serviceBinding = false;             // whether the Audio Service is binding
    /**
     * Guards bindService and unbindService for the cache connection in onStart and onStop.
     */
    private boolean cacheBound;                         // whether the Cache Service is bound

    /**
     * Found in onCreate; its adapter is created once by refreshPlaylistView and afterwards only
     * given a new playlist.
     */
    protected RecyclerView playlistView;                // the RecyclerView
    protected LinearLayoutManager layoutManager;        // the layout manager
    /**
     * May be replaced by the service's own instance in onServiceConnected, and by the manager's
     * playlist on the loaded and expanded broadcasts.
     */
    private Playlist playlist;                          // the list of items to play
    /**
     * Set by applyColors when it receives a background color other than -1.
     */
    private int controlsColor;                          // controls background color

    private static final String PLAYER_NAME = "Audio";  // the player name
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;  // the player type

    /**
     * Passed to StationNames.getName to build share text when a track yields no text of its own;
     * this class assigns it only here.
     */
    int fallbackIndex = -1;

    // CONSTANTS

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog; the progress dialog with id 3
     * starts the fetch whose result opens dialog 2.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to the playlist manager as the largest
     * age of a saved playlist that it should load.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // CONSTANTS: CONTEXT MENU GROUPS

    private static final int RINGTONE_MENU = 1;
    /**
     * Group ids of context menu entries; the item id of each entry is the track index. The values
     * 1 to 3 also serve as pendingPermissionType and as the request code of the storage permission
     * request.
     */
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int ITEM_INFO_MENU = 6;
    private static final int PLAY_CACHED_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int PAUSE_DOWNLOAD_MENU = 13;
    private static final int PLAY_MENU = 14;
    private static final int STREAM_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int RESTART_MENU = 18;
    private static final int DELETE_DOWNLOAD_MENU = 19;

    // CONSTANTS: SHARED PREFERENCES

    private static final String PLAYER_PREFERENCES = "com.brirotec.touba." + PLAYER_NAME + "Activity";
    /**
     * Keys in the activity's own getPreferences file; saveListPosition writes all three, and
     * restoreListPosition reads back only the list index.
     */
    private static final String PREFERENCES_LIST_INDEX = "listIndex";
    private static final String PREFERENCES_PLAYER_STATE = "playerState";
    private static final String PREFERENCES_CURRENT_TRACK = "currentTrack";

    /**
     * Keys for shuffle and repeat modes in the PLAYER_PREFERENCES file, which with PLAYER_NAME
     * "Audio" is named "com.brirotec.touba.AudioActivity".
     */
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";

    // CONTROLS

    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters below; onStop clears titleView and seekBar so they are found
     * again after the next start.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * One Toast is reused, so a new message replaces the text of the last one rather than queuing
     * another.
     */
    private Toast toast = null;
    /**
     * applyThemeColors always reassigns accentColor; mainColor keeps this start value only when -1
     * is passed and the toolbar theme attribute resolves to no resource.
     */
    private int mainColor = -536870913, accentColor = -536870913;
    /**
     * Not changed by this class; they decide which context menu entries and whether the toolbar
     * share action appear.
     */
    private boolean ringtoneMenuEnabled = true,
            notificationMenuEnabled = true,
            alarmMenuEnabled = true,
            shareMenuEnabled = true,
            shareActionEnabled = true;

    /**
     * Last text handed to setTrackTitle, kept so it can be compared against the "no track" string
     * and saved as "StatusText".
     */
    private String trackTitle;

    // RINGTONE PERMISSIONS

    private int pendingPermissionType = -1;
    /**
     * -1 means no request is pending; both are set before the user is asked and reset after a
     * grant result, a refusal or a cancel.
     */
    private int pendingPermissionTrack = -1;

    // TRACK INFO DIALOG

    private View trackInfoView;
    /**
     * The track-info dialog view, created in onCreateDialog and filled from the trackInfo strings
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; saved across recreation so the progress dialog can start
     * the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last stream whose shoutcast fetch reported code -3 or -1; isNewSource skips
     * fetching it again. Declared volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastUrl;

    // ASYNCHRONOUS TASKS

    private CacheSyncTask cacheTask;
    /**
     * Receivers are registered with this local manager, so they get only broadcasts sent inside
     * this app through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Flipped on each blink tick; as it starts false, the first tick hides the current time and
     * the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so task callbacks post their dialog
     * work back to that thread.
     */
    private final Handler handler = new Handler();

    // MISC

    private int lastRotation = -1;
    /**
     * playlistExpandable means the manager service builds and saves the playlist; playFirstPending
     * asks for track 0 to start once the service connects; retainingInstance is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable, playFirstPending, retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshItem;
    /**
     * refreshPending records a request to start the refresh animation before refreshItem exists;
     * canRefresh decides whether the refresh menu item is kept.
     */
    private boolean refreshPending, canRefresh;
    boolean showingTrackInfo;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackTimer pendingLoader;

    // SERVICE LISTENERS

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when bindService from onStart or playTrack completes: it stores the service,
        // redraws the controls, shares the playlist and starts any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is reached through the binder's serviceRef; the steps below test
            // audioService for null before using it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Make sure the correct playback state is displayed on the controls.

            refreshPlaybackControls();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Pass the playlist to the Audio Service for playback on resume

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist without auto-play; when it already
                // holds the same playlist, the activity adopts the service's instance so the
                // current index and playback state shown match the player. A different playlist in
                // the service is left alone.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                if (playlist.isSamePlaylist(svcPlaylist))
                {
                    playlist = svcPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svcPlaylist);
                }

                // Auto-play pending track, if any

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Make sure the playback mode indicators are set correctly

            updatePlaybackModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the service is told which cache file to select and what to prefetch, and only
     * then is a sync pass started, after both calls have returned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio67530_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingLoader is cleared along with the bound flag.
            pendingLoader = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Toggles visibility; with blinkVisible starting false the time goes invisible on tick
        // one, visible on tick two, and so on. Nothing happens until the time view has been looked
        // up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // LOCAL BROADCAST RECEIVERS

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to state, position, now-playing text and error broadcasts from AudioService by
         * updating the controls and the playlist rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Don't respond if this is not the currently playing playlist.

            String action = intent.getAction();
            // Broadcasts about another playlist are ignored; with no bound service
            // isCurrentPlaylistPlaying is false as well, so everything is dropped.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                // PlaybackState constant and NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button, stops blinking and resets the seek bar and
                    // time to zero before the track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing: {
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // The seek bar is looked up again because onStop sets the field to null while
                    // the service can still broadcast a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real track name is blanked; the "no track" placeholder is left as it
                        // is.
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row playing and paused marks follow
                // the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            } else
            if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {

                // update seek bar and time text

                if (seekBar != null) {
                    // The seek position extra doubles as the progress value and, formatted by
                    // TimeFormatter, as the current time text; 0 is used when it is missing.
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            } else
            if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // update the track title
                String trackName = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" string; while the service is
                // stopped and a real title is shown, a new text blanks the title instead of
                // showing it.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && trackTitle != null
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    trackName = "";
                }

                setTrackTitle(trackName);
                return;
            } else
            if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
                return;

            } else
            if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {

                // show the error in place of the track title
                String trackName = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; the other controls keep their
                // state.
                if (trackName != null) {
                    setTrackTitle(trackName);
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
     * Handles the results of the playlist manager's load, expand, save and error actions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // synchronize is computed before this.playlist is replaced, so it compares the
            // service's playlist with the old list and decides whether the service should get the
            // new one.
            if ("com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Keep track of whether it's currently the playlist that is playing,
                // and use the repeat and shuffle mode set by the user.

                boolean synchronize =
                        audioService != null &&
                                (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(Audio67530.this.playlist));

                // Preserve the current playback modes since they may have been set by the user

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Modes are read before the swap because currentRepeatMode and currentShuffleMode
                // fall back to this.playlist; the loaded list then takes these modes rather than
                // its own.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Refresh the display and save the new list

                Playlist playlist = Audio67530_PlaylistManager.getCurrentPlaylist();

                // A null manager playlist leaves everything unchanged.
                if (playlist != null) {
                    Audio67530.this.playlist = playlist;

                    Audio67530.this.playlist.repeatMode = repeatMode;
                    Audio67530.this.playlist.shuffleMode = shuffleMode;

                    // The list goes to the service, the rows are redrawn with the saved scroll
                    // position, the indicators are updated and the list is handed back to the
                    // manager to be saved.
                    syncWithServicePlaylist(Audio67530.this.playlist);
                    refreshPlaylistView();
                    updatePlaybackModeIndicators();
                    savePlaylist();

                    // The service may get the list a second time here, with its start position
                    // reset.
                    if (synchronize) {
                        audioService.setPlaylist(Audio67530.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackControls();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays by the manager.
                expandPlaylist();

            } else if ("com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case except that no save is started here; the expand
                // intent already asks the manager to save after expanding.
                boolean synchronize =
                        audioService != null &&
                                (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(Audio67530.this.playlist));

                // Preserve the current playback modes since they may have been set by the user
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Refresh the display

                Playlist playlist = Audio67530_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio67530.this.playlist = playlist;

                    Audio67530.this.playlist.repeatMode = repeatMode;
                    Audio67530.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio67530.this.playlist);
                    refreshPlaylistView();
                    updatePlaybackModeIndicators();

                    if (synchronize) {
                        audioService.setPlaylist(Audio67530.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            } else if ("com.brirotec.touba.Audio67530.PlaylistManager.broadcast.ERROR".equals(action)) {

                // PlaylistStatus.valueOf throws for a status name it doesn't know; only
                // ERROR_EXPANDING acts, by stopping the refresh animation.
                String statusText = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The type defaults to TYPE_RINGTONE; getSoundTypeLabel throws
            // IllegalArgumentException for any type other than ringtone, notification or alarm.
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeLabel(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeLabel(type)));
            }
        }
    }

    // LIFE CYCLE EVENT HANDLERS

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After super.onCreate the content view is expected to be set, since the views are looked
        // up next.
        super.onCreate(savedInstanceState);

        // Use the support library local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // SET THE TITLE
        setActivityTitle(R.string.Audio67530_activity_title);

        // SET THE CONTENT VIEW
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its layout file, which applyColors later
        // looks up as R.id.music_controls.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View playerView = viewStub.inflate();
            if (playerView == null) viewStub.setVisibility(View.GONE);
        }

        // A listener is attached to each control the layout has; a missing button is simply
        // skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // INITIALIZE THE RECYCLERVIEW AND ITS LAYOUT MANAGER
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes in its items don't change its own size, so it
        // skips relayout of itself on item updates.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // whether track info is being shown or retrieved
        boolean trackInfoActive;

        // The keys read here are those written in onSaveInstanceState; trackInfoActive becomes
        // true if the info dialog was showing or a fetch was still pending.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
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
                setTrackTitle(trackTitle);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            canRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // The intent's auto-play index is read only on first creation, so recreation after a
        // rotation doesn't start the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // LOAD THE PLAYLIST
        playFirstPending = false;

        // While the manager is already loading, the activity waits for its broadcasts. Otherwise
        // an expandable list is loaded from the saved file, and a fixed list is built right here
        // from the resource arrays.
        boolean loading = Audio67530_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67530_track_types, R.array.Audio67530_track_files);
            if (playlistExpandable) {
                canRefresh = true;
                // Example: with no info dialog open or pending the age limit is 86,400,000 ms;
                // when the dialog is being restored the limit passed is 0.
                long loadDelay = !showingTrackInfo && !trackInfoActive ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
                loadPlaylist(loadDelay);
            }
            else {
                // The same key, source, id and current modes are used as in expandPlaylist, but
                // this builder is filled from the resource arrays and built at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio67530/playlist_13";
                expander = expander.fromResources(this, R.array.Audio67530_track_files, R.array.Audio67530_track_titles, R.array.Audio67530_track_descriptions, R.array.Audio67530_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start during loading the flags are recomputed; after recreation the
            // values restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio67530_track_types, R.array.Audio67530_track_files);
                canRefresh = playlistExpandable;
            }

            // If the manager is still expanding, the animation resumes; without a menu item yet,
            // startRefreshAnimation only sets refreshPending.
            if (Audio67530_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // SET UP ADS

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    // Called to apply color scheme
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // -1 means no background color is given, and the controls keep their background; the
        // foreground color is applied either way.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsColor);
        }
        applyThemeColors(foregroundColor);
    }

    private void applyThemeColors(int color) {
        // With -1 the main color is the text color of the toolbar theme; the accent is the theme's
        // secondary text color derived from the main color, or the main color itself when the
        // attribute is missing.
        if (color == -1) {
            int colorThemesId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorThemesId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorThemesId));

                mainColor = color;
            }
        }
        else {
            mainColor = color;
        }

        accentColor = mainColor;
        int colorThemesId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorThemesId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorThemesId), mainColor);
        }

        // Main color goes to play, pause, previous, next, title and both times; accent color goes
        // to the shuffle and repeat indicators.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(mainColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(mainColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(mainColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // Managed dialogs are created once per id; their content is filled in onPrepareDialog each
        // time showDialog is called.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio67530.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio67530.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // showingTrackInfo is what onPrepareDialog and onSaveInstanceState
                                // test, so closing the dialog must clear it.
                                showingTrackInfo = false; // the dialog is no longer shown
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false; // the dialog is no longer shown
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog is what onPrepareDialog reacts to: showing it starts the
                // metadata fetch.
                ProgressDialog progress = new ProgressDialog(Audio67530.this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling stops the running fetch, drops the pending item and removes the
                // dialog, so the next showDialog creates a fresh one; with no task running the
                // cancel does nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Prepare dialogs before showing them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each optional field shows its heading, divider and text when
        // non-empty and hides all three otherwise; for the progress dialog, a fetch is started.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Skipped when the dialog is being re-prepared while no info is meant to be shown.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            View heading, line;
            TextView text;

            // An empty or missing title falls back to the track_has_no_title string.
            text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the pending layout pass and restores
                    // the offset saved in onSaveInstanceState.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // A live stream gets shoutcast info, an asset gets metadata read from its file
            // descriptor, and any other item gets metadata read from its URI. With no pending item
            // the dialog is removed through the handler, after this prepare call returns.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
                return;
            }

            // If the track's a stream, display its info from shoutcast.
            // Otherwise get its metadata from the asset or the remote file.

            if (item.type.isLiveStream()) {
                // Only retrieve information for new sources

                if (isNewSource(item.uri)) {
                    // Live streams whose URL differs from lastUrl are fetched; a stream that last
                    // failed with code -3 or -1 is shown at once with empty shoutcast info.
                    pendingItem = item;

                    MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // Only codes -3 and -1 record the failing URL; any other is asked again.
                            if (errorCode == -3 || errorCode == -1) lastUrl = url;
                        }
                    };

                    MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                    metadataTask = streamTask;
                    streamTask.execute(item.uri);
                }
                else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
                return;
            }

            // Non-stream items continue here; pendingItem stays set until the listener or the
            // failure path clears it.
            pendingItem = item;

            // On success the task state is cleared, and the dialog swap runs on the handler's
            // thread: the progress dialog goes, the fields are filled with the title and
            // description from the item plus the fetched artist, album and year, and the info
            // dialog opens.
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                @Override
                public void onTrackInfo(final String title, final String album, final String artist, final String year) {

                    metadataTask = null;
                    pendingItem = null;

                    if (handler != null) handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // show full track information

                            trackInfoTitle = item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            // show the dialog
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            };

            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                metadataTask = assetTask;
                try {
                    // The playlist folder is prefixed when set: folder "music" and uri "a.mp3"
                    // give "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                    String folderPath = playlist != null ? playlist.folder : null;
                    String assetPath = folderPath != null && !"".equals(folderPath)
                            ? folderPath + "/" + item.uri : item.uri;

                    // openFd throws IOException when the asset can't be opened as a file
                    // descriptor, which leads to the path below.
                    assetTask.execute(getAssets().openFd(assetPath));
                } catch (IOException e) {
                    // The dialog still opens, with the title and description only.
                    e.printStackTrace();

                    // Still show the item with all information except for metadata

                    metadataTask = null;
                    pendingItem = null;
                    if (handler != null) handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // show full track information

                            trackInfoTitle = item.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            // show the dialog
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Items that are neither streams nor assets have their metadata read from the URI.
            StreamInfoTask urlTask = new StreamInfoTask(listener);
            metadataTask = urlTask;
            urlTask.execute(item.uri);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            // The playlist is handed to the service and playback starts at the playlist's current
            // index, or at 0 without a playlist; nothing happens before the service is bound.
            case R.id.play: {
                if (audioService != null) {

                    // Set the playlist and start playback

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio67530.this, audioService.getClass());
                    int startTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", startTrack);
                    intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio67530_activity_title);
                }
            }

            break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio67530.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Handled only if the layout has a view with this id.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio67530.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode saves the choice and
                // shows a toast.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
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
                break;

            case R.id.prev:
                // While the service plays this list it moves the track; otherwise only the local
                // current index moves and the rows are redrawn, with no playback started.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent;
                    intent = new Intent(audioService.getPrevAction(), null, Audio67530.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio67530.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent;
                    intent = new Intent(audioService.getNextAction(), null, Audio67530.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL is given as the reason for moving to the next track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio67530.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    // PLAYLIST EVENT LISTENERS

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getString(R.string.Audio67530_activity_title);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries carry the track index as item id and the action as group id, which
        // onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ITEM_INFO_MENU, index, Menu.NONE, R.string.audio_context_menu_track_info);
            // Cache entries follow the item's copy: play or delete it, cancel it while it
            // downloads, otherwise stream or download it.
            if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Cache entries are offered only when the cache service is bound and the item is
                // downloadable and not a live stream.
                CacheItem cacheItem = cacheService.getItem(item.uri);
                if (cacheItem.downloaded) {
                    menu.add(PLAY_MENU, index, Menu.NONE, R.string.audio_context_menu_play);
                    menu.add(DELETE_DOWNLOAD_MENU, index, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(STREAM_MENU, index, Menu.NONE, R.string.audio_context_menu_play_stream);
                    menu.add(PAUSE_DOWNLOAD_MENU, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(STREAM_MENU, index, Menu.NONE, R.string.audio_context_menu_play_stream);
                    menu.add(PLAY_CACHED_MENU, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_MENU, index, Menu.NONE, R.string.audio_context_menu_download);
                }
                // Pause and stop are offered only for the current track of the playlist the
                // service holds; pause additionally needs the service to be playing.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    if (audioService.isPlaying())
                        menu.add(PAUSE_MENU, index, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(STOP_MENU, index, Menu.NONE, R.string.audio_context_menu_stop);
                }
                menu.add(RESTART_MENU, index, Menu.NONE, R.string.audio_context_menu_rewind);
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone radio, or no telephony manager at all; the other sound
        // entries only need their flags.
        if (ringtoneMenuEnabled && isPhoneAvailable()) {
            menu.add(RINGTONE_MENU, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_MENU, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(ALARM_MENU, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(SHARE_MENU, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 means the entry didn't come from this activity's
        // menu.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {

            // Setting pendingItem before showDialog matters: preparing the progress dialog reads
            // it to start the fetch.
            case ITEM_INFO_MENU:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case RINGTONE_MENU:
                if (ringtoneMenuEnabled) {
                    // Without write-settings access the user is first sent to the system screen;
                    // onActivityResult then resumes with the stored type and track.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_MENU, index);
                    } else {
                        requestWriteSettingsAccess(RINGTONE_MENU, index);
                    }
                }
                break;

            case NOTIFICATION_MENU:

                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_MENU, index);
                    } else {
                        requestWriteSettingsAccess(NOTIFICATION_MENU, index);
                    }
                }
                break;

            case ALARM_MENU:

                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_MENU, index);
                    } else {
                        requestWriteSettingsAccess(ALARM_MENU, index);
                    }
                }
                break;

            case SHARE_MENU: {
                if (!shareMenuEnabled)
                    break;

                Intent sendIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Text comes from buildNowPlayingText, which wraps its result in the
                        // listening_to string.
                        String trackName = buildNowPlayingText(audioItem);
                        // This fallback uses StationNames.getName with fallbackIndex.
                        if (trackName.length() == 0) {
                            trackName = getString(R.string.listening_to, StationNames.getName(this, fallbackIndex));
                        }

                        //share track
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }

                break;
            }

            // The track is downloaded, and a pending play intent aimed at AudioService starts it
            // once the download is ready.
            case PLAY_CACHED_MENU: {
                if (this.playlist == null)
                    break;

                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
                    break;

                // Download the track and start playing it once it's available

                int requestCode = IdGenerator.next();
                // The play intent names the track index, the playlist id, the manager prefix and,
                // when present, the title.
                Playlist currentPlaylist = this.playlist;
                String title = selectedItem.title;
                Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio67530_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                }
                // The manager's load intent travels inside the play intent as a PendingIntent
                // extra with its own fresh request code.
                Intent loadIntent = Audio67530_PlaylistManager.createLoadIntent(this, "Audio67530_playlist.json");
                playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                // With flags 0, getService returns an existing matching PendingIntent and keeps
                // its old extras. Extras do not count toward matching, so a fresh request code
                // from IdGenerator.next() makes each tap build its own intent.
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // Without a pending intent there is nothing to hand to the cache, so a toast is
                // shown instead.
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // A bound cache service is called directly; otherwise a DOWNLOAD intent carries
                // the same URI, autoplay flag and pending intent.
                if (cacheService != null) {
                    cacheService.download(selectedItem.uri, false, true, playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(downloadIntent);
                }

                getEventName();
                getString(R.string.Audio67530_activity_title);
                break;
            }

            // Plain download without autoplay, through the bound service or through a DOWNLOAD
            // start intent.
            case DOWNLOAD_MENU: {
                if (this.playlist == null)
                    break;

                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        cacheService.downloadFile(selectedItem.uri);
                    }
                }
                break;
            }

            case PAUSE_DOWNLOAD_MENU: {
                // Cancelling needs a bound cache service; with none, the entry does nothing.
                if (this.playlist != null && cacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            // Both entries go through playTrack with the menu's track index.
            case PLAY_MENU:
            case STREAM_MENU:
                playTrack(index);
                getEventName();
                getString(R.string.Audio67530_activity_title);
                break;

            case PAUSE_MENU:
                // Pause and stop are checked again because the player may have moved on since the
                // menu was built.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case STOP_MENU:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the track the service is on, playback seeks to 0 and its saved progress is
            // reset; for another track only the saved progress is reset, which needs the cache
            // service.
            case RESTART_MENU: {
                if (audioService == null || this.playlist == null)
                    break;

                boolean changed = false;
                if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(this.playlist.getUri(index), 0);
                    changed = true;
                }
                // Rows are redrawn only when something was reset.
                if (changed) {
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;
            }

            // Removes the downloaded copy, through the bound service or through a DELETE start
            // intent.
            case DELETE_DOWNLOAD_MENU: {
                if (this.playlist == null)
                    break;

                AudioItem selectedItem = this.playlist.getItem(index);
                if (selectedItem != null) {
                    if (cacheService == null) {
                        Intent deleteIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                    } else {
                        cacheService.deleteCachedFile(selectedItem.uri);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown when the shared gate allows them for the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return PLAYER_NAME;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio67530_activity_title);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // The request codes are the menu group ids 1 to 3 passed by setSoundWithPermission; a
        // grant sets the stored track as that sound type.
        switch (requestCode) {
            case RINGTONE_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared whatever the result, so a later grant can't act on a stale
        // track.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the system write-settings screen: without access the request is dropped, with
        // it the stored request goes on to the storage permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            if (!canWriteSettings()) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;

            } else if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getEventName() {
        // "Audio".toLowerCase() + "_event" gives "audio_event".
        return PLAYER_NAME.toLowerCase() + "_event";
    }

    /**
     * Makes the track at the given index current and asks the Audio Service to play it.
     *
     * @param index index of the track in the playlist
     */
    private void playTrack(int index) {

        // Make sure the playlist is set as current so that current index tells
        // the index of the selected track.

        if (playlist != null) playlist.setCurrentIndex(index);

        // The current index is set before the item is looked up, so the list marks the track even
        // when the service isn't bound yet and playback can't start.
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // The item is taken from the adapter; no adapter, no item or no service returns here.
        if (item == null || audioService == null)
            return;

        // Set the current playlist and enqueue the item to be played

        audioService.setPlaylist(playlist);
        // The playlist is set before the play intent so the service resolves TRACK_INDEX against
        // this list.
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        // Start the play service

        Intent intent;
        intent = new Intent(audioService.getPlayAction(), null, Audio67530.this, audioService.getClass());
        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
        startService(intent);
        // With titleView cleared, refreshPlaybackControls takes the service's now-playing text as
        // title and setTrackTitle looks the view up again.
        titleView = null;

        // When not yet bound, the play intent is also used to bind; playerConnection redraws the
        // controls once connected.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

        } else {
            // update the sound playback controls

            refreshPlaybackControls();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its share icon.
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

        // refreshItem is kept only when refreshing is possible; an animation requested before the
        // menu existed starts now.
        if (canRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns what the base class's createOptionsMenu gives for the inflated menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // Share text: the service's now-playing text in the listening_to form plus the URI of
            // a remote track; without a service track, the playlist's current item; failing both,
            // the StationNames fallback.
            case R.id.share: {
                String trackName = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (trackName.length() > 0)
                            trackName += " ";
                        trackName += track.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, StationNames.getName(this, fallbackIndex));
                }

                //share song
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView can restore it after
                // the manager's expanded broadcast.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio67530_activity_title);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, Audio67530.this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // handled stays false here, so the item is also passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items are handled only with a playlist; without one they go to the base
            // class.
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
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        int index;

        // The checked sub-menu entries follow the saved modes each time the menu opens.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                index = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(index);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                switch (currentRepeatMode()) {
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;

                    default:
                        index = R.id.repeat_mode_off;
                }
                menuItem = subMenu.findItem(index);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {

        // The scroll position is saved whenever the activity leaves the foreground.
        super.onPause();

        // remember the scroll position

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // One bind per start: serviceBinding blocks a second bind while one is pending, and onStop
        // resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound once per start and unbound in onStop.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only if the field is null; onStop unregisters it
        // and clears the field, so there is one registration per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio67530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio67530.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are redrawn at once from whatever service reference is still held;
        // onServiceConnected redraws them again after binding.
        refreshPlaybackControls();
    }

    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving it; the sync task
        // is cancelled, both services are unbound and all receivers are unregistered.
        super.onStop();

        // Save the playlist unless the manager is already doing so

        if (playlistExpandable && !Audio67530_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views held in fields are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its result can't reach a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's last status decides: after an expansion it is
        // expanded again, after a save it is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio67530_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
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
        // Marks that a configuration change is keeping the activity's retained state; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here mirror those read in onCreate; the pending item is saved so the fetch can
        // resume.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", canRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void expandPlaylist() {
        Intent intent;

        // Asks the manager service to rebuild the playlist from the resource arrays named in the
        // extras, save it to the JSON file and then send PLAYLIST_EXPANDED.
        intent = new Intent(
                "com.brirotec.touba.Audio67530.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio67530_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67530/playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.playlistId = getClass().getName();

        // The manager's current playlist is set to a list built without fromResources, unlike the
        // direct path in onCreate, carrying the current modes and the activity's class name as id.
        Audio67530_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67530_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67530_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67530_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67530_track_types);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67530_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service that will expand the playlist of audio files.

        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without a menu item the request is remembered in refreshPending, and onCreateOptionsMenu
        // starts the animation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }


    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // A new task is created for each pass because an AsyncTask instance can be executed only
        // once; the previous one is cancelled first.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private boolean isNewSource(String url) {
        // Example: with lastUrl "x", url "x" gives false and "y" gives true; a null url gives
        // false.
        return url != null && !url.equals(lastUrl);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Task state is cleared at once; the dialog work is posted to the handler's thread.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // info is compared by reference with ShoutcastInfo.empty(), so an empty-info
                // object from that method leads to the plain branch.
                if (info != null && info != ShoutcastInfo.empty()) {
                    // show full track information

                    String newline = System.getProperty("line.separator");
                    // With a song title the dialog title is the item title, two line breaks and
                    // the song title; otherwise just the item title.
                    trackInfoTitle = info.getSongTitle().length() > 0
                            ? item.title + newline + newline + info.getSongTitle() : item.title;
                    // Builds five lines: online or offline depending on whether status is
                    // non-zero, then current and unique listeners, peak listeners, max listeners
                    // and bitrate.
                    trackInfoShoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                    getString(R.string.metadata_bitrate, info.bitrate);

                } else {
                    // Still show the item with all information except for shoutcast information

                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoAlbum = "";
                trackInfoArtist = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // show the dialog
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // isNewSource only compares against lastUrl and changes no state.
                isNewSource(item.uri);
            }
        });
    }

    // AUDIO SERVICE

    private void startBlinking() {
        // Start restarts the blink cycle from its first tick.
        if (blinkTimer != null) blinkTimer.start();
    }

    private void updatePlaybackModeIndicators() {
        // Both indicators are drawn from the saved modes, falling back to the playlist or service
        // modes.
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    // Hands the given playlist to the Audio Service, keeping the current track if it's the same list
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist, and returns early when the service
        // holds a different playlist that doesn't match this one.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null) {
            Playlist.sync();
            // When the service's list doesn't match the activity's old list but is the same
            // playlist as the new one, the service's current track is located in the new list.
            if (!svcPlaylist.matches(this.playlist)) {
                if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    return;

                // Example: the service's index is 3 but item 3 is not its current item; the new
                // list is searched by item, then by URI, giving say 5, and index 5 becomes
                // current. A -1 result leaves the index unchanged.
                int index = svcPlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes the service's playback state, so rows show playing or paused
            // correctly.
            newPlaylist.playbackState = audioService.getState();
        }
        // The service gets the new list with its start position reset.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    // Refreshes the playback state

    private void refreshPlaybackControls() {

        // The play state controls the visibility of the Pause button (if playing) and the
        // Play button (if stopped or paused).

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Layouts without a seek bar skip all control updates.
        if (seekBar == null)
            return;

        // Controls follow the service only when it holds this playlist; otherwise everything is
        // reset to zero, the placeholder title and the play button.
        if (audioService != null && isCurrentPlaylistPlaying()) {

            seekBar.setEnabled(true);

            // Without a loaded track the seek bar stays enabled at position 0.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service when the view hasn't been looked up, no
                // title is set or the placeholder is shown.
                if (titleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // -1 means the position is unknown and shows as "0:00" at progress 0; the duration
                // is handled the same way.
                String text = position != -1 ? TimeFormatter.format(position) : "0:00";
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTimeText(text);

                int duration = audioService.getDuration();
                text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(text);

                if (audioService.isPlaying()) {
                    // While playing, progressRunnable starts updating the position one second
                    // later.
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // Set the seek bar change listener

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // A new listener replaces any earlier one on each refresh.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls from the code also reach this method with fromUser false;
                    // returning early keeps them from seeking the player.
                    if (!fromUser || audioService == null)
                        return;

                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }

                    String text = TimeFormatter.format(progress);
                    setCurrentTimeText(text);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Buttons follow the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            // Reset state for when the service is missing or holds another playlist.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service plays; it stops once playback pauses or
     * stops, or when seekBar is null after onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // Periodically (at most once per second) update the displayed position.

            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                String timeText;
                // Position -1 sets progress -1, which ProgressBar clamps to 0, and shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    // PLAYLIST MANAGER SERVICE

    private void loadPlaylist(long ageMilliseconds) {

        // Start the service; it will load the saved playlist if it's not older than the given age.

        Intent serviceIntent = new Intent(
                "com.brirotec.touba.Audio67530.PlaylistManager.action.LOAD",
                null,
                Audio67530.this,
                Audio67530_PlaylistManager.class);

        // The manager loads the saved file only if it is younger than the given age in
        // milliseconds and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67530_playlist.json");
        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);

        startService(serviceIntent);
    }

    private void savePlaylist() {

        Intent serviceIntent = new Intent(
                "com.brirotec.touba.Audio67530.PlaylistManager.action.SAVE",
                null,
                Audio67530.this,
                Audio67530_PlaylistManager.class);

        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67530_playlist.json");
        // The manager reads the list it saves from its static current playlist, so it is set
        // before the service starts.
        Audio67530_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    private void refreshPlaylistView() {
        if (playlistView == null)
            return;

        // The adapter is created once with this activity as both item-click and context-menu
        // listener; later calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67530));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll position is restored and a cache sync pass is started on every refresh.
        restoreListPosition();
        syncCache();

        // Auto-play needs both a playlist and a bound service.
        if (playlist == null || audioService == null)
            return;

        // Auto-play a pending track if nothing else is playing

        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||: the track plays if the service is stopped, or if it is
            // paused on a different playlist; playing service audio is never interrupted.
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                playTrack(autoPlayTrack);
            }
            // The index is consumed even when the service was busy and nothing started.
            autoPlayTrack = -1;
        } else {
            // Without a play-first request there is nothing to start, and the flag stays as it is.
            if (!playFirstPending)
                return;

            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                playTrack(0);
            }
        }
        playFirstPending = false;
    }

    // TRACK TITLE, PLAYBACK MODES, AND ANIMATIONS

    private void setTrackTitle(String text) {
        // trackTitle is updated even when no title view exists.
        trackTitle = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopBlinking() {
        // The time is made visible again so a stop never leaves it hidden mid-blink.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown only while playing this activity's playlist; play is shown otherwise, so
        // exactly one of the two is visible when both exist.
        boolean isNowPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isNowPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isNowPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible, is saved as 0.
            int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startIndex == RecyclerView.NO_POSITION) startIndex = 0;

            // getPreferences() is private to this activity and separate from the player
            // preferences file that holds the playback modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCES_LIST_INDEX, startIndex);
                    if (playlist != null) {
                        // Playback state name and current index are saved along with the scroll
                        // position.
                        editor.putString(PREFERENCES_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCES_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {

            // Missing key scrolls to row 0.
            int startIndex = preferences.getInt(PREFERENCES_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(startIndex);
            }
        }
    }

    // SHARING

    private String buildNowPlayingText(AudioItem item) {
        // A null item yields the listening_to string around an empty text.
        String selectedItem = "";
        if (item != null) {
            // An item without title uses its URI, and gets nothing appended.
            if (item.title == null || item.title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    selectedItem = item.uri;
                }
            } else {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                // Example: title "Song", artist "Band", album "Live" and no year give "Song (Band,
                // Live)"; title alone gives "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    selectedItem = item.title + " (";
                    if (hasArtist) {
                        selectedItem += item.artist;
                        if (hasAlbum)
                            selectedItem += ", " + item.album;
                        if (hasYear)
                            selectedItem += ", " + item.year;
                    }
                    else if (hasAlbum) {
                        selectedItem += item.album;
                        if (hasYear)
                            selectedItem += ", " + item.year;
                    }
                    else if (hasYear) {
                        selectedItem += item.year;
                    }
                    selectedItem += ")";
                }
                else {
                    selectedItem = item.title;
                }

                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (selectedItem.length() > 0)
                        selectedItem += " ";
                    selectedItem += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, selectedItem);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, whether it plays, pauses or stops.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // RINGTONES

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone being present; only PHONE_TYPE_NONE makes
        // it false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Asks the user to allow this app to modify system settings
    private void requestWriteSettingsAccess(int type, int index) {
        // Type and track are stored so onActivityResult can continue after the settings screen.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants this package
                                // permission to modify system settings.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Sets the sound once the storage permission is granted, asking for it if needed
    private void setSoundWithPermission(int type, int index) {
        // The type doubles as permission request code, matching the cases in
        // onRequestPermissionsResult.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When a rationale is due, the user sees an explanation first and OK asks for the
                // permission; Cancel or dismissing clears the request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio67530.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Audio67530.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Permission already held: the sound is set at once and the pending values are
            // cleared.
            switch (type) {
                case RINGTONE_MENU:
                    setAsSoundType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU:
                    setAsSoundType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU:
                    setAsSoundType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private String getSoundTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;

            default:
                // Any type other than the three RingtoneManager types throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    private void setAsSoundType(int index, int type) {
        // No external storage means no sound can be set; a toast names the sound type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    Audio67530.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            // Invalid indexes give a null item and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                // Live streams can't become sounds.
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            Audio67530.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // A ringtone needs a phone; notification and alarm sounds don't.
                if (isPhoneAvailable()
                        || type != RingtoneManager.TYPE_RINGTONE) {

                    // The item, playlist folder and type go to SetRingtoneService;
                    // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions and shows
                    // a toast.
                    Intent intent = new Intent(Audio67530.this, SetRingtoneService.class);

                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                } else {
                    Toast.makeText(
                            Audio67530.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                }

            } else {
                Toast.makeText(Audio67530.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio67530.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // AUDIO CACHE SERVICE

    // Whether the cached file with the given name is present
    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name; otherwise the file at
        // the service's path for that name is tested.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // PLAYBACK MODES

    private SharedPreferences getPlayerPreferences() {
        // Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences(PLAYER_PREFERENCES, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // savedRepeatMode returns OFF when nothing is stored, so the playlist and service
        // fallbacks apply only if no preferences object is returned.
        Playlist.RepeatMode mode = savedRepeatMode();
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

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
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

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        // valueOf throws IllegalArgumentException if the stored text isn't a RepeatMode constant
        // name.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {

        // Switching to SHUFFLE reshuffles the activity's list; SEQUENTIAL only sets the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // The service's list takes the same mode.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            // Only shuffle the service's playlist if it isn't synchronized with this one

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true;
                if (shouldShuffle) svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is saved so currentShuffleMode returns it from now on, over the playlist's own
        // mode.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) showToast(statusText);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {

        // Service, playlist, indicator and preferences all take the new mode, and a toast follows
        // when text is given.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) showToast(statusText);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;

        // Sequential tints the shuffle icon with the accent color; shuffle keeps the icon and
        // tints it with the main color.
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        // ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
        // the accent tint meaning off and the main tint meaning on.
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument;
        // cancelListener covers back press and outside taps.
        new AlertDialog.Builder(Audio67530.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reconciles each playlist item's cache entry with the file on disk and, while the service is
     * bound, with what the service plays; onPostExecute redraws the rows when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio67530 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields through the activity
            // reference set by syncCache.
            Playlist playlist = activity.playlist;

            boolean modified = false;

            // Requires a playlist and a bound cache service; the cache and auto-download settings
            // are read once per pass.
            if (playlist != null && activity.cacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSynchronized = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isSynchronized says whether the service holds this playlist; when it
                    // doesn't, AudioItem.empty() stands for the current item, and the current-item
                    // branch below is skipped.
                    AudioItem currentItem = isSynchronized
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Items without a cache entry get no checks of their own here.
                            if (activity.cacheService.hasCacheEntry(url)) {
                                // Don't examine items that aren't being cached

                                CacheItem cachedItem = activity.cacheService.getItem(url);
                                // The downloaded flag is cleared if caching is off or the file is
                                // gone; a DOWNLOADED state without the flag is either confirmed or
                                // reset to NONE.
                                if (cachedItem.downloaded) {
                                    // unset the cached flag if caching is disabled or the file has been deleted

                                    if (!(enabled && activity.cachedFileExists(cachedItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // set the item if it's been downloaded and caching is enabled and
                                    // the file exists

                                    if (enabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // update the queued and playing status

                                CacheItem.CacheState status = cachedItem.state;

                                // With auto-download on, queued downloadable non-stream items
                                // start downloading; otherwise an entry marked playing or
                                // streaming that isn't the service's current track becomes
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);

                                } else
                                if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isSynchronized || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Set the status of the currently playing item

                            if (isSynchronized && isCurrentItem) {

                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; in any other state no status is
                                // written.
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                activity.cacheService.setStatus(url, newState);
                                modified = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the downloaded flag and file existence are
                    // reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasCacheEntry(url)) {
                                // Don't examine items that aren't being cached

                                CacheItem cachedItem = activity.cacheService.getItem(url);

                                // Set the status to reflect whether the file exists

                                if (cachedItem.downloaded) {
                                    // A downloaded entry whose file still exists with caching on
                                    // is left alone; otherwise its flag is cleared.
                                    if (enabled && activity.cachedFileExists(cachedItem.fileName))
                                        continue;

                                    // unset the cached flag

                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    // Entries not in the DOWNLOADED state are skipped.
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (enabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // True if any entry's flag or status was written during the pass.
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Rows are redrawn only if the pass changed something and wasn't cancelled.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
