/*
 * Shows one app-defined audio playlist and drives playback of it through a bound AudioService,
 * with a bound AudioCacheService for per-track downloads. The playlist is either built straight
 * from resource arrays or obtained from Audio68160_PlaylistManager. For that path, the activity
 * starts the manager with LOAD, SAVE or EXPAND intents and receives the result as local
 * broadcasts. The playlist itself is passed through the manager's static current-playlist slot.
 * Button taps and context-menu choices mostly become intents sent to the services. Service
 * broadcasts, a one-second progress poll and a background cache pass keep the controls and rows in
 * step. Services and receivers are attached in onStart and released in onStop, so every service
 * call must tolerate a null reference.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Implements the row callbacks of PlaylistAdapter as well as View.OnClickListener. The adapter
 * built in refreshPlaylistView receives this activity as both listeners, so row taps and row
 * context menus arrive in onItemClick and onCreateItemContextMenu.
 */
public class Audio68160 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Returned as the activity type and lowercased by getAnalyticsEvent, giving "audio" + "_event"
     * = "audio_event".
     */
    private static final String ANALYTICS_CATEGORY = "Audio";

    /**
     * Group ids tag each context-menu entry with its action; the item id of the same entry carries
     * the playlist position. onContextItemSelected switches on the group, so each value must stay
     * distinct.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_MENU_CACHE_PLAY_GROUP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_MENU_CLEAR_CACHE_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_STREAM_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_DOWNLOAD_STOP_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_GROUP = 19;

    // request codes for the ringtone, notification and alarm permissions
    private static final int MODE_RINGTONE = 1;
    /**
     * requestStoragePermission maps 1, 2 and 3 to the RingtoneManager ringtone, notification and
     * alarm types; any other value selects nothing there and is simply cleared.
     */
    private static final int MODE_NOTIFICATION = 2;
    private static final int MODE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult looks for it before
     * resuming the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * PLAYLIST_FILENAME goes with every load, save and expand request to the playlist manager.
     * CACHE_FILENAME is selected on the cache service as soon as it connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio68160_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from
     * getPreferences(0), which saveListPosition and restoreListPosition use for the scroll
     * position.
     */
    private static final String PREF_FILE = "com.brirotec.touba.AudioActivity";

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Written next to the list index in saveListPosition, from the playlist's playback state name
     * and current index.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String SAVED_TRACK_INDEX = "currentTrack";

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Bundle key for the last title text, restored in onCreate through setTrackTitle.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Used to build the 24-hour playlist age limit: 24 * 60 * 60,000 = 86,400,000 ms.
     */
    private static final int ONE_MINUTE_IN_MILLISECS = 60 * 1000;

    /**
     * Bundle keys below pair with onSaveInstanceState and the restore block in onCreate; a key
     * renamed on one side only loses that value after recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Stores refreshSpinning, so a spinner requested before the options menu existed is still
     * started after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extras read only on a fresh start; AUTO_PLAY_TRACK gives a track index, and -1 means
     * none.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
     * key "none".
     */
    private static AndromoActivity.AdGate featureGate = new AndromoActivity.AdGate();

    /**
     * Kept as a field so saveListPosition and restoreListPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Contents of the track info dialog. showTrackInfoDialog fills them and onPrepareDialog reads
     * them; they also travel through the saved-instance bundle so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view could not be found.
     * Other code compares it with the no_track string to decide whether to replace it.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Initial tint values; applyThemeColors, called at the end of onCreate, may replace both.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * serviceBinding is set before each bindService call, so onStart does not bind twice while a
     * connection is pending. Both flags are cleared together only in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean blinkVisible = false;
    /**
     * Created with the thread that constructs the activity, so posted runnables run on the main
     * thread; showTrackInfoDialog posts its dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Passed to StationNames.getName to build the share text when no track text is available.
     */
    int sourceId = -1;
    private Playlist playlist;
    private PlaybackTimer trackInfoLoader;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Requests playing track 0 once the service and playlist are both available; it is cleared
     * after one attempt in onServiceConnected or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    private View trackInfoView;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True while the track info dialog is up. It is saved with the instance, and on recreate it
     * makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for the progress dialog. When it is non-null it is saved as
     * a parcelable, and onCreate then treats the track info as still being restored.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track uri by isNewHtml. It is volatile, so a write made on another thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist must be expanded through the manager. It
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was requested while no refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is there.
     */
    private boolean refreshSpinning;
    /**
     * Polls the service position and reposts itself one second later while the service is playing.
     * The loop ends as soon as playback stops or pauses. updatePlaybackControls starts it again
     * when playback runs.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String currentTime = TimeFormatter.format(pos);
                        setCurrentTimeText(currentTime);
                    } else {
                        // ProgressBar clamps a value below its minimum, so -1 shows as an empty
                        // bar.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Do this again in one second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Only the latest cache pass is kept; syncCache cancels the previous one before starting
     * another.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the two
     * playlists and runs any pending autoplay. Disconnect only clears the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef may yield null; every use below checks audioService first,
            // and updatePlaybackControls handles null by showing the idle state.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshed first so the seek bar, times and title reflect the service before
            // playlists are reconciled.
            updatePlaybackControls();

            // A paused track from this playlist makes the current-time label blink.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // synch service playlist with activity playlist
            if (playlist != null && audioService != null) {
                // A service that already holds tracks keeps its own list. The activity adopts it
                // only when isSamePlaylist says both describe the same playlist, so the service's
                // current index and state appear in the rows.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // get the service's playlist
                        playlist = servicePlaylist;
                        // Start position 0 and autoplay off are set each time the service's
                        // playlist is taken over or replaced here.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no tracks, so give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    // The service had no tracks, so it now holds this activity's playlist, again
                    // starting at position 0 with autoplay off.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An index from the launching intent takes priority over the generic autoplay
                // flag. Both are cleared so the autoplay happens only once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // make sure indicators are in sync with audioService
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; its reference is needed by the context menu, the cache
     * actions and CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file is selected and a prefetch requested before syncing, so the first
            // cache pass works on the selected data.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.prefetch("Audio68160_cache.dat");
            // Runs after audioCacheService is set, because CacheSyncTask returns without changes
            // when the cache service is null.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnect drops the bound flag and the info loader reference; audioCacheService
            // itself is left as it was.
            trackInfoLoader = null;
        }
    };

    /**
     * Menu switches, all on here. They are checked both when the context menu is built and when an
     * entry is chosen.
     */
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each time BlinkTimer runs this runnable, the current-time label flips between visible and
     * invisible. resetBlink stops the timer and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private int controlsBackgroundColor;

    /**
     * Ringtone request in progress: the mode (1 to 3) and the playlist position. -1 means none.
     * They survive the settings screen and permission dialog round trips, and are cleared on
     * cancel, denial or completion.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Track index from the AUTO_PLAY_TRACK extra, -1 when none; consumed once by the service
     * connection or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Sets the refresh item's action view to the progress layout. If the menu has not been created
     * yet, only refreshSpinning is set, and onCreateOptionsMenu calls this again.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;// start once the menu item exists
        }
    }

    /**
     * Clears the action view and any deferred request, so a later onCreateOptionsMenu does not
     * start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio68160_activity_title);
    }

    /**
     * Ads are shown only when the shared static gate allows them for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return featureGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the base ads, then the content ad into contentAdLayout, as onCreate does at startup.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on every call, because onStop clears the field. Nothing happens if
     * the layout has no seek bar.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        // With no service, or the service on another playlist, every control goes back to its idle
        // state and the rows are redrawn. The method returns early, so no seek listener is
        // attached in that case.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }
        seekBar.setEnabled(true);

        // The seek bar range is the track duration. The title is replaced only when none is set or
        // it still reads no_track, so text already set by a broadcast is kept.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Same -1 handling as in progressRunnable: an unknown position resets the bar and
            // label to zero.
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                String currentTime = TimeFormatter.format(pos);
                setCurrentTimeText(currentTime);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // A duration of -1 shows 0:00 as the total time.
            int dur = audioService.getDuration();
            if (dur != -1) {
                String maxTime = TimeFormatter.format(dur);
                setTotalTimeText(maxTime);
            } else {
                setTotalTimeText("0:00");
            }

            // Restarts the one-second poll; progressRunnable keeps itself going from here while
            // playback continues.
            if (audioService.isPlaying()) {
                // Do this again in one second
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is attached on each call. Programmatic setProgress calls are ignored
        // through fromTouch. A drag seeks the service only when it plays this playlist, but the
        // time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (!fromTouch) return;
                if (audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The last step: the pause button shows only while the service plays this playlist.
        setPlayPauseVisible(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to write the playlist to PLAYLIST_FILENAME. The playlist itself
     * goes through the manager's static setCurrentPlaylist, because the intent carries only the
     * action and the file name.
     */
    private void savePlaylist() {

        Intent intent;
        intent = new Intent("com.brirotec.touba.Audio68160.PlaylistManager.action.SAVE", null, this, Audio68160_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio68160_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the current-time label visible. Nothing happens until the label
     * has been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row so the list can return there. A value of -1, which occurs
     * before the list has laid out, is stored as 0.
     */
    private void saveListPosition() {
        // Save list row position
        if (layoutManager == null) return;

        // can be set to -1 if the view isn't ready yet
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;

        SharedPreferences pref = getPreferences(0);
        if (pref == null) return;

        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) return;

        editor.putInt(LIST_INDEX, listIndex);

        if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(SAVED_TRACK_INDEX, playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            int listIndex = pref.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Example: title "Song", album "A", year "1999", artist "X" gives "Song (A, 1999, X)". Year
     * alone gives "Song (1999)". With no title the uri is used. A shareable uri is appended after
     * a space. The result is always wrapped in the listening_to string.
     */
    private String getTrackTitleText(AudioItem trackInfo) {
        String trackTitleTxt = "";

        if (trackInfo != null) {
            String trackName = trackInfo.title;
            if (trackName != null && trackName.length() > 0) {
                String trackAlbum = trackInfo.album;
                String trackYear = trackInfo.year;
                String trackArtist = trackInfo.artist;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;

                // Parentheses are added only when at least one detail exists. With album "A" and
                // artist "X" but no year, the result is "Song (A, X)". Artist alone gives "Song
                // (X)".
                if (hasAlbum || hasYear || hasArtist) {
                    trackName = trackName + " (";
                    if (hasAlbum) {
                        trackName = trackName + trackAlbum;
                        if (hasYear) {
                            trackName = trackName + ", " + trackYear;
                        }
                        if (hasArtist) {
                            trackName = trackName + ", " + trackArtist;
                        }
                    } else {
                        if (hasYear) {
                            trackName = trackName + trackYear;

                            if (hasArtist) {
                                trackName = trackName + ", " + trackArtist;
                            }
                        } else {
                            if (hasArtist) {
                                trackName = trackName + trackArtist;
                            }
                        }
                    }
                    trackName = trackName + ")";
                }
                trackTitleTxt = trackName;

                // Remote items get their uri after a space, so the shared text points at the
                // source.
                if (trackInfo.isRemote()) {
                    if (trackTitleTxt.length() > 0) {
                        trackTitleTxt = trackTitleTxt + " ";
                    }
                    trackTitleTxt = trackTitleTxt + trackInfo.uri;
                }
            } else {
                // Without a title, the uri is the whole text and no second copy is appended. With
                // neither title nor uri, an empty string is wrapped.
                String address = trackInfo.uri;
                if (address != null && address.length() > 0) {
                    trackTitleTxt = trackInfo.uri;
                }
            }
        }
        String titleText = getString(R.string.listening_to, trackTitleTxt);

        return titleText;
    }

    /**
     * Gates most UI updates and all service broadcasts. It is false when either side is missing,
     * or when isSamePlaylist rejects the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        // are the audio service and activity both playing the same list?
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME no older than maxAgeMillisecs. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent;

        intent = new Intent("com.brirotec.touba.Audio68160.PlaylistManager.action.LOAD", null, this, Audio68160_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Clears the running task and the pending item first, so a later state save no longer records
     * a fetch in progress. The dialog work is then posted to the main-thread handler.
     */
    void showTrackInfoDialog(final AudioItem trackInfo, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // PROGRESS_DIALOG request builds a new one.
                    removeDialog(PROGRESS_DIALOG);

                    // build track info text
                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by reference and means no metadata. A
                    // non-empty song title is appended after a blank line, giving title, two line
                    // separators, then the song.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfo.title + nl + nl + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackInfo.title;
                        }
                        // The status, listener counts, peak, maximum and bitrate each take one
                        // line, joined by the platform line separator.
                        shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = trackInfo.title;

                        shoutcastText = "";
                    }

                    // Artist, album and year are set to "", so onPrepareDialog hides those
                    // sections.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfo.description;

                    // A new dialog always opens at the top. Only a recreated dialog restores a
                    // saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates the dialog once and calls onPrepareDialog on every show;
                    // that is where the fields above are written into the views.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(trackInfo.uri);
                }
            });
    }

    /**
     * True for any non-null url that differs from lastBadHtml; when lastBadHtml is null, every
     * non-null url counts as new. onPrepareDialog uses it to decide whether to fetch live-stream
     * metadata.
     */
    private boolean isNewHtml(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the secondary color. SHUFFLE keeps the current drawable
     * and only tints it primary. Any other mode falls back to the secondary-tinted icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both playlists and persists it. The activity's list is reshuffled first.
     * The service's list is shuffled only if its order then differs from the activity's. When both
     * fields hold one instance, it is therefore shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by enum name; getShuffleMode reads this value back before any other
                // source.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // A toast is shown only for a non-empty message; the options-menu path passes null.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon in primary. OFF uses the plain icon in secondary.
     * ALL_TRACKS uses the plain icon and ends tinted primary through the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, updates the indicator and
     * persists the mode name for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the shared Toast on first use with empty text, then sets the message on it, so
     * repeated taps replace the shown text.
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
     * The pause button appears only when asked and the service is playing this playlist. Otherwise
     * the play button shows, even while the service plays another playlist.
     */
    private void setPlayPauseVisible(boolean showPause) {
        if (showPause && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                // hide play button
                playButton.setVisibility(View.GONE);
            } else {
                // show play button
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                // show pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // hide pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The label is looked up lazily and cached. Calls made before the layout holds the view are
     * silently ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looked up lazily, like the current-time label; nothing clears this field later.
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
     * statusText is updated before the view lookup, so the text is kept for state saving even when
     * no title view exists. onStop and playTrack clear trackTitleView to force a fresh lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument.
     * Dismissing the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // writing system settings needs a separate grant on Android Marshmallow and later
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a phone type of NONE hides the
     * ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending request before asking. OK opens the system screen for this package with
     * REQUEST_WRITE_SETTINGS; the flow then continues in onActivityResult. Cancel or dismiss
     * clears the pending values.
     */
    private void requestWriteSettingsPermission(int mode, int itemIndex) {
        pendingRingtoneType = mode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirotec.touba"));//our package
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    // default sits next to BUTTON_NEGATIVE, so any other button clears the pending
                    // request in the same way.
                    default: // fall out
                    case DialogInterface.BUTTON_NEGATIVE:
                        // clear pending
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Ends a ringtone request once storage access is available. Without the permission, it shows a
     * rationale dialog or asks at once. The request code is the mode, so
     * onRequestPermissionsResult can pick the sound type and use the stored index.
     */
    private void requestStoragePermission(int mode, final int itemIndex) {
        pendingRingtoneType = mode;
        pendingItemIndex = itemIndex;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still holds the mode here, unless the dialog
                                // was somehow shown after a clear.
                                ActivityCompat.requestPermissions(Audio68160.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            default: // fall out
                            case DialogInterface.BUTTON_NEGATIVE:
                                // clear pending
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            }
            // The pending values stay set while the permission dialog is open;
            // onRequestPermissionsResult clears them.
            return;
        }

        // Permission already held: the sound is set at once and the pending values are cleared. A
        // mode outside 1 to 3 only clears them.
        switch (mode) {
            case MODE_RINGTONE:
                setItemAsSound(itemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case MODE_NOTIFICATION:
                setItemAsSound(itemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MODE_ALARM:
                setItemAsSound(itemIndex, android.media.RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A backgroundColor of -1 takes the primary color from the text color of the toolbar theme.
     * The secondary color starts equal to the primary and is derived from the same theme when the
     * theme attribute exists. Primary tints the transport buttons, title and both times; secondary
     * tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int backgroundColor) {
        if (backgroundColor == -1) {
            // get style from theme
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme, primaryColor keeps its previous value.
            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = backgroundColor;
        }

        secondaryColor = primaryColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * -1 leaves the controls background unchanged. The toolbar color always goes to
     * applyThemeColors, where -1 means the theme's colors.
     */
    @Override
    protected final void applyColors(int newBackgroundColor, int newToolbarBackgroundColor) {
        if (newBackgroundColor != -1) {
            controlsBackgroundColor = newBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(newToolbarBackgroundColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
     * then telephony for ringtones. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type. Its answer
     * comes back to SetRingtoneReceiver.
     */
    private void setItemAsSound(int itemIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // ringtones can't be set on devices without telephony (e.g. Wi-Fi only tablets)
                    if (!hasTelephony() && (soundType == android.media.RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the write-settings request is handled here; resultCode is ignored because
     * canWriteSettings is asked directly. If writing is now allowed and a request is still
     * pending, the flow moves on to the storage step. Otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play makes this activity's playlist the service's list. It
     * then starts the play action at the playlist's current index, or 0 with no playlist, with
     * player type 0.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Switch to the playlist of this activity
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;//reset start position
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getString(R.string.Audio68160_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the local playlist cursor moves and the rows are redrawn; nothing
                // starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The tap toggles between sequential and shuffle and shows the matching toast.
                boolean sequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);

                if (sequential) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next mode: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again.
                Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    /**
     * The steps run in this order: controls inflated, listeners attached, list set up, state
     * restored, playlist loaded or built, theme colors applied. Buttons are looked up only after
     * the stub inflates, because they live in the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the Title to reflect the correct activity
        setActivityTitle(R.string.Audio68160_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID (-1), the inflated root keeps the id from its own layout instead of
            // taking a new one.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            // inflate ViewStub before get view
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip re-measuring itself when the adapter's content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // resuming from saved instance state?
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the dialog was showing or a fetch was pending; a pending
        // item alone is enough.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // restore scrollY later when dialog is made visible
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title goes through setTrackTitle, so both the view and statusText get
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags come back from the bundle. Because of that, the manager-busy
            // branch below recomputes the expandable flags only on a fresh start.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // new intent?
        Intent intent = getIntent();
        // Extras are read only when there is no saved state, so a recreated activity does not
        // autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // While the manager is already loading, no second request is sent; the playlist arrives
        // later through PlaylistManagerReceiver.
        if (!Audio68160_PlaylistManager.isLoading(this)) {
            // initialize the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio68160_track_types, R.array.Audio68160_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // load using the manager
                long maxStaleTime = (showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * ONE_MINUTE_IN_MILLISECS;
                // maxStaleTime is 0 while a track info dialog is shown or being restored, and 24
                // hours (86,400,000 ms) otherwise.
                loadPlaylist(maxStaleTime);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // It uses the persisted modes and this class's name as playlist id, and is shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio68160/playlist_34";
                expander = expander.fromResources(this, R.array.Audio68160_track_files, R.array.Audio68160_track_titles, R.array.Audio68160_track_descriptions, R.array.Audio68160_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio68160_track_types, R.array.Audio68160_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager that is still expanding gets the spinner at once; it may be deferred until
            // the menu exists.
            if (Audio68160_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // volume keys will control stream volume regardless of application state
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // initialize the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Only the rotation value is read; a null display leaves it at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last, after the controls exist, so every tinted view can be found.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs. The track info view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach its widgets. OK or cancel clears showingTrackInfo, so a
     * closed dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch and removes the dialog. A
                // cancel with no task running leaves everything as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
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

    /**
     * Sets the playlist's current index first, so the highlighted row moves even without a
     * service. Playing needs both an adapter row and a service. The same play intent is used to
     * bind when no connection exists; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // Switch to this activity's playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;//reset start position
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;//force it to re-initialize
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, including a type read from a SetRingtoneService broadcast extra.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case android.media.RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private static String getAnalyticsEvent() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    /**
     * Uses the application context for the intent. The playlist built here has the key, modes and
     * id but no tracks; it is handed over through the static slot. The intent carries the four
     * resource ids, the file name and a save-after-expanding request. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio68160.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68160_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio68160/playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // Save this activity's playlist for the playlist manager to pick up
        Audio68160_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68160_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68160_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68160_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68160_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // An AsyncTask runs only once, so every sync makes a new task. The previous one is
        // cancelled with interruption, so only one pass updates the rows at a time.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * The adapter is created on the first call with this activity as both listeners. Later calls
     * swap the playlist into it. Then the scroll position is restored and a cache pass started.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio68160);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        // Pending autoplay never interrupts playback. It plays only when the service is stopped,
        // or paused on another playlist. Example: with the service paused on this same playlist,
        // nothing plays, yet the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playThis = false;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playThis = true;
                } else if (audioService.isPaused() && !samePlaylist) {
                    playThis = true;
                }
                if (playThis) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playThis = false;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playThis = true;
                } else if (audioService.isPaused() && !samePlaylist) {
                    playThis = true;
                }
                if (playThis) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // hands the playlist to the service, keeping the service's current track if both playlists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list, nothing happens. A service that has no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // If the service's list neither matches the current playlist nor is the same
                // playlist as the new one, the service keeps its own list and nothing is handed
                // over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is stale when it is -1 or points at a different item than
                    // the service's current track. The track is then searched in the new list by
                    // item, and by uri if that fails.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackInfo = audioService.getCurrentItem();
                        if (trackInfo != null) {
                            trackIndex = newPlaylist.indexOf(trackInfo);
                            if (trackIndex == -1) {
                                // check by filename
                                trackIndex = newPlaylist.indexOfUri(trackInfo.uri);
                            }
                        } else {
                            // Not playing anything
                            trackIndex = -1;
                        }
                    }

                    // Only a valid index is applied; -1 leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show the right
                // state once the service holds it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE, MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. loadRepeatPref gives OFF when nothing is stored, so the
     * playlist and service values are used only when getPrefs returns null. An unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadedMode = loadRepeatPref();
        return (loadedMode != null) ? loadedMode : (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();

        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL. The
     * later sources are reached only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loadedMode = loadShufflePref();
        return (loadedMode != null) ? loadedMode : (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();

        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * False without a cache service or a file name; otherwise checks for the file at the path the
     * cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Negative positions, such as the adapter's no-position value of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio68160_activity_title);
    }

    /**
     * Each entry's item id is the playlist position set in onCreateItemContextMenu. An id of -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Download-and-play builds a PendingIntent that will later start playback of this
            // track. It carries the playlist id, the manager prefix and the title. It also carries
            // a second PendingIntent that can load the saved playlist file. IdGenerator gives each
            // PendingIntent its own request code, so one does not replace another with equal
            // intents.
            case CONTEXT_MENU_CACHE_PLAY_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // autoplay on prepared
                        int reqCode = IdGenerator.next();
                        PendingIntent onPrepared;
                        {
                            Playlist currentPlaylist = playlist;
                            String itemTitle = selectedItem.title;
                            Intent intent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio68160_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.brirotec.touba.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio68160_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            onPrepared = PendingIntent.getService(this, reqCode, intent, 0);
                        }
                        // A bound cache service takes the download directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with the autoplay extras.
                        if (onPrepared != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, onPrepared);
                            } else {
                                Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", onPrepared);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getString(R.string.Audio68160_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with autoplay off, through the bound service or a DOWNLOAD intent.
            case CONTEXT_MENU_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(itemId);

                    if (curItem != null && curItem.isDownloadable() && !curItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(curItem.uri);
                        } else {
                            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", curItem.uri);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the choice does
            // nothing.
            case CONTEXT_MENU_CLEAR_CACHE_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem curItem = playlist.getItem(itemId);

                    if (curItem != null) {
                        audioCacheService.cancelDownload(curItem.uri);
                    }
                }
                break;
            // Playing a downloaded copy and streaming both go through playTrack.
            case CONTEXT_MENU_PLAY_GROUP:
            case CONTEXT_MENU_STREAM_GROUP:
                playTrack(itemId);

                getAnalyticsEvent();
                getString(R.string.Audio68160_activity_title);
                break;
            // Pause and stop act only when this row is the service's current track on this
            // playlist; any other row is ignored.
            case CONTEXT_MENU_PAUSE_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_STOP_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Only when this item is the track the service is playing from this list
                        // does the rewind also seek to 0. Any other item just has its stored
                        // progress reset.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                    }

                    // The rows are redrawn only after a progress reset. With no bound cache
                    // service and a row that is not the current track, nothing changes.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // not bound.
            case CONTEXT_MENU_DELETE_GROUP:
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(itemId);
                    if (curItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", curItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(curItem.uri);
                        }
                    }
                }
                break;
            // The write-settings grant is requested first; requestStoragePermission follows once
            // settings may be written.
            case CONTEXT_MENU_RINGTONE_GROUP:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MODE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(MODE_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MODE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(MODE_NOTIFICATION, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MODE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(MODE_ALARM, itemId);
                    }
                }
                break;
            // Only the item is stored and the progress dialog shown; onPrepareDialog picks up
            // pendingItem and starts the fetch.
            case CONTEXT_MENU_TRACK_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(itemId);
                    if (trackInfo != null) {
                        pendingItem = trackInfo;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE_GROUP:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(itemId);
                        if (trackInfo != null) {
                            String titleText = getTrackTitleText(trackInfo);
                            // Empty text falls back to the name from StationNames for sourceId.
                            if (titleText.length() == 0) {
                                titleText = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Entries are added only for a valid position. Track info always comes first. The cache,
     * pause/stop and rewind entries appear only with a bound cache service and a downloadable
     * track that is not a live stream.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                int groupId = CONTEXT_MENU_TRACK_INFO_GROUP;
                int itemId = position;
                int order = Menu.NONE;
                int titleRes = R.string.audio_context_menu_track_info;
                menu.add(groupId, itemId, order, titleRes);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (audioCacheService != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    CacheItem cacheItem = audioCacheService.getItem(selectedItem.uri);
                    if (cacheItem.downloaded) {
                        menu.add(CONTEXT_MENU_PLAY_GROUP, position, Menu.NONE, R.string.audio_context_menu_play);
                        menu.add(CONTEXT_MENU_DELETE_GROUP, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXT_MENU_STREAM_GROUP, position, Menu.NONE, R.string.audio_context_menu_play_stream);
                        menu.add(CONTEXT_MENU_CLEAR_CACHE_GROUP, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(CONTEXT_MENU_STREAM_GROUP, position, Menu.NONE, R.string.audio_context_menu_play_stream);
                        menu.add(CONTEXT_MENU_CACHE_PLAY_GROUP, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_MENU_DOWNLOAD_GROUP, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                    // Pause, shown only while playing, and stop appear only for the service's
                    // current track on this playlist; rewind is offered for every such row.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService.isPlaying()) {
                            menu.add(CONTEXT_MENU_PAUSE_GROUP, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        menu.add(CONTEXT_MENU_STOP_GROUP, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    menu.add(CONTEXT_MENU_DOWNLOAD_STOP_GROUP, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                // A null item still gets the ringtone, sound and share entries under a generic
                // header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setItemAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The share item is forced into the action bar with its icon, or removed. The refresh item is
     * kept only when the playlist can be refreshed, and a deferred spinner starts here. The menu
     * is finished through the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll row and then expands the playlist.
     * Menu-driven mode changes pass no toast message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = true;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        String message = null;
        switch (itemId) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio68160_activity_title);
                break;
            // Share text comes from the service's now-playing text plus any remote uri. With no
            // service track, it is built from the playlist's current item. As a last resort the
            // station name is used.
            case R.id.share:
                String titleText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isRemote()) {
                        if (titleText.length() > 0) {
                            titleText = titleText + " ";
                        }
                        titleText = titleText + trackInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackInfo = playlist.getCurrentItem();
                    titleText = getTrackTitleText(trackInfo);
                }
                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Shuffle choices still report unhandled, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, message);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they go to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, message);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, message);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, message);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, message);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list position
        saveListPosition();

        retainedInstance = false;
    }

    /**
     * Fills the track info view on every show. A section is visible only when its text is
     * non-empty. The title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View sectionHeader;
            View sectionDivider;
            TextView sectionText;

            {
                sectionHeader = trackInfoView.findViewById(R.id.artist_heading);
                sectionDivider = trackInfoView.findViewById(R.id.artist_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionHeader = trackInfoView.findViewById(R.id.album_heading);
                sectionDivider = trackInfoView.findViewById(R.id.album_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionHeader = trackInfoView.findViewById(R.id.year_heading);
                sectionDivider = trackInfoView.findViewById(R.id.year_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                sectionDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }

                sectionHeader = trackInfoView.findViewById(R.id.description_heading);
                sectionDivider = trackInfoView.findViewById(R.id.description_line);
                sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.VISIBLE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoDescription);
                        sectionText.setVisibility(View.VISIBLE);

                        // scroll down to same position when dialog was dismissed
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the view has been laid out;
                            // before that the content has no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (sectionHeader != null) {
                        sectionHeader.setVisibility(View.GONE);
                    }
                    if (sectionDivider != null) {
                        sectionDivider.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // With no pending item, Audio68160NoTrackInfoRunnable is posted and no fetch starts.
            final AudioItem trackInfo = pendingItem;
            if (trackInfo == null) {
                if (handler != null) {
                    handler.post(new Audio68160NoTrackInfoRunnable(this));
                }
                return;
            }

            // Metadata for a live stream is fetched only when isNewHtml accepts its uri. For a uri
            // equal to lastBadHtml, the dialog opens at once without metadata.
            if (trackInfo.type.isLiveStream()) {
                if (isNewHtml(trackInfo.uri)) {
                    pendingItem = trackInfo;
                    Audio68160MetadataCallback callback = new Audio68160MetadataCallback(this, trackInfo);
                    MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{trackInfo.uri});
                } else {
                    // show the dialog right away without metadata
                    showTrackInfoDialog(trackInfo, ShoutcastInfo.empty());
                }
            } else {
                // Other tracks keep pendingItem set while a task runs. Non-assets are read from
                // their uri by StreamInfoTask. Assets are opened from the app's assets.
                pendingItem = trackInfo;
                Audio68160TrackInfoCallback callback = new Audio68160TrackInfoCallback(this, trackInfo);
                if (!trackInfo.isAsset()) {
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{trackInfo.uri});
                } else {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String filePath = trackInfo.uri;
                        // A non-empty playlist folder is prefixed to the asset path: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3".
                        String dir = playlist != null ? playlist.folder : null;
                        if (dir != null && !"".equals(dir)) {
                            filePath = dir + "/" + filePath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio68160InfoFailureRunnable(this, trackInfo));
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is about to show.
     * A mode that is neither ONE_TRACK nor ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean off = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem checkedItem = subMenu.findItem(off ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the mode set in requestStoragePermission. A grant sets the sound for the
     * stored index, and a denial does nothing. The pending values are cleared afterwards in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case MODE_RINGTONE:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setItemAsSound(pendingItemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MODE_NOTIFICATION:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setItemAsSound(pendingItemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MODE_ALARM:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setItemAsSound(pendingItemIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed on return. An EXPANDED status starts a new
     * expansion, and SAVED loads the file with a 24-hour age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio68160_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxStaleTime = 24 * 60 * ONE_MINUTE_IN_MILLISECS;
                loadPlaylist(maxStaleTime);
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate restores. The pending item is stored only when non-null, and the
     * dialog's scroll offset only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save stuff so it can be restored later
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent, unless a binding exists or is pending. It also
     * binds the cache service and registers the three local receivers, each once. The controls are
     * refreshed at the end, showing the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Each onStart binds the cache service anew unless it is still bound; onStop unbinds
            // it.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio68160.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackControls();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is loading. The cache
     * pass is cancelled, both services unbound and all receivers unregistered. The cached views
     * are cleared so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio68160_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reports the outcome of SetRingtoneService as a toast; a missing type extra is reported as a
     * ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", android.media.RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    /**
     * Receives the playlist manager's results. Load and expand results replace the activity's
     * playlist and keep the service in step. NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceHasMatchingPlaylist = true;
                // Checked before the playlist is replaced, so it describes the old list. It is
                // false without a service or when the service holds another playlist, and true
                // when the service holds none.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasMatchingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list takes the persisted modes, is synced with the service and shown.
                // It is then saved back, so the file carries the current modes.
                Playlist loadedPlaylist = Audio68160_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // When the service was on the old list, it is relinked to the new instance at
                    // position 0.
                    if (serviceHasMatchingPlaylist) {
                        // We were playing the playlist that got updated, so link the NEW playlist back to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();

                    // May need to restart the blink timer
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist was not loaded, so we should expand it
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if the expanded playlist matches the one the service is using
                boolean serviceHasMatchingPlaylist = true;
                // Same check as for a loaded playlist. The expanded list is not saved here,
                // because the expand request already asked the manager to save after expanding.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceHasMatchingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio68160_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceHasMatchingPlaylist) {
                        // We were playing the playlist that got updated, so link the NEW playlist back to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // remove progress indicator (start the spinner when expand starts)
                stopRefreshSpinner();

            } else if (!"com.brirotec.touba.Audio68160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirotec.touba.Audio68160.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, so it must be a PlaylistStatus name;
                // only ERROR_EXPANDING has an effect. PLAYLIST_SAVED reaches none of these
                // branches.
                String status = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Updates the controls from service broadcasts, but only while the service plays this
     * playlist. A TRACK_CHANGED broadcast is received but changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return; // ignore events for other playlists

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name for valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing already shows the pause button and resets the time, so the user
                    // can pause while buffering.
                    case Preparing:
                        // buffering
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackControls restarts the one-second progress poll for the new
                        // track.
                        updatePlaybackControls();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();

                        // Stopping blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so their play, pause or stop state follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast instead of the service; a missing
                    // extra counts as 0.
                    int pos = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    String currentTime = TimeFormatter.format(pos);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a real title is
                // replaced by blank text instead, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // ERROR shows the service's message in place of the title; a missing message
                // leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist's items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. doInBackground reads the activity's playlist and services from the
         * worker thread.
         */
        Audio68160 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per pass.
                boolean keepPersistentCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Off this playlist, every row is compared with AudioItem.empty() instead of
                    // the service's current item.
                    boolean onCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every row, so a newer pass or onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean onCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasCacheEntry(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // An entry marked downloaded is unmarked when caching is off or
                                // its file is missing.
                                if (cacheItem.downloaded) {
                                    if (!(keepPersistentCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(audioUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // cleanup deleted file
                                    if (keepPersistentCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // This reads the state captured before any update above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // re-download the queued track so it doesn't get lost
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!onCurrentPlaylist || !onCurrentTrack)) {
                                    // A row left as playing or streaming that is not the service's
                                    // current track on this playlist is set to STOPPED.
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The service's current track on this playlist gets STREAMING, PLAYING
                            // or PAUSED from the service. A stopped service leaves its status
                            // untouched.
                            if (onCurrentPlaylist && onCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded markings are reconciled, by
                    // the same rules as above; playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.audioCacheService.hasCacheEntry(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.downloaded) {
                                    if (keepPersistentCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepPersistentCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only for rows whose markings changed; the other cases
                                // skip here through continue.
                                result = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result reaches onPostExecute; true means at least one entry changed.
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the pass finished uncancelled and
         * changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
