/*
 * Shows a list of audio tracks, plays them through a bound AudioService and manages their
 * downloads through a bound AudioCacheService. The playlist is either built from resource arrays
 * in onCreate or requested from Audio73874_PlaylistManager. The manager's results arrive as local
 * broadcasts and are handed over through its static current-playlist field. The activity's
 * playlist and the service's copy are reconciled on connect and after each load. Previous, next,
 * seeking and the per-track pause, stop and rewind entries act on the service only while it holds
 * this playlist. onStart binds both services and registers the receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters.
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
import android.os.ResultReceiver;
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
 * A simple audio player.
 */
public class Audio73874 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Assigned in onCreate. playTrack, updatePlayerViews and the receivers call getAdapter() on it
     * without a null check, so onCreate must have run before any of them.
     */
    protected RecyclerView recyclerView;
    /**
     * Owned by recyclerView. saveListPosition reads the first fully visible row from it and
     * restoreListPosition scrolls back to that row, so the list keeps its place across orientation
     * changes.
     */
    protected LinearLayoutManager layoutManager;

    /** The list of tracks. */
    private Playlist playlist;
    private PlaybackTimer metadataRequest;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, and -1 means none. It is read
     * only when there is no saved state, so recreating the activity does not start the track
     * again. Whichever of onServiceConnected and refreshList first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Looked up lazily by the setters below. onStop sets seekBar and trackTitleView back to null,
     * so those views are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Sound menu group and track index waiting for a permission answer; -1 in both means nothing
     * is pending. requestAudioAs and requestWriteSettings set them. A negative or cancelled
     * dialog, a completed request, onActivityResult without the permission and
     * onRequestPermissionsResult clear them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same Toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * updatePlayPauseButtons keeps exactly one of these two visible. They are found lazily and
     * also in onCreate, where this activity becomes their click listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
     * bindingInProgress keeps onStart from issuing a second bindService while one is outstanding.
     * cacheBound plays the same role for cacheConnection.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean cacheBound;

    /**
     * Obtained through ServiceBinder.serviceRef in the connection callbacks. audioService is
     * cleared only in onDestroy, not in onStop, so after a restart it keeps the earlier reference
     * until onServiceConnected replaces it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Visibility to apply on the next blink tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the activity. The fetch listeners use it to reach that thread before they touch dialogs and
     * the track info fields.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing and is
     * saved in instance state. Comparing it with the no_track string tells whether the title
     * currently holds real text.
     */
    private String statusText;

    /* The display rotation when the activity was created. */
    private int rotation = -1;

    /* Which context menu entries are offered. */
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag gates both its context menu entry and the matching handler in
     * onContextItemSelected. shareActionEnabled instead decides whether the share action stays in
     * the options menu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // ---------------------------------------------------------------------------------------------

    // Service communication
    // ---------------------------------------------------------------------------------------------

    /* Used to send and receive Intents. */
    private LocalBroadcastManager broadcastManager;

    /* Receives broadcast notifications from Audio Playback Service. */
    private AudioServiceReceiver audioReceiver;
    /**
     * At most one pass runs at a time. syncCache cancels the previous task before starting a new
     * one, and onStop cancels the task and drops it.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Registered in onStart and unregistered and nulled in onStop, like audioReceiver and
     * playlistReceiver. The null check in onStart keeps each receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /* Receives messages from the playlist manager service. */
    private PlaylistManagerReceiver playlistReceiver;

    /* The view shown in the track info dialog. */
    private View trackInfoView;

    /*
     * The connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The order of the steps matters. The service is stored first, then the views and the
        // paused blink are updated, then the two playlists are reconciled. Only after that is a
        // pending automatic play started, so playTrack works on the reconciled playlist.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder binder) {
            // Every later step tests audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerViews();

            // A track left paused on this playlist starts blinking the current time again once the
            // connection is made.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // There are three cases. If the service holds a non-empty copy of this same
                // playlist, the activity adopts it. If the service holds nothing or an empty list,
                // it gets the activity's playlist. If it holds a different non-empty playlist,
                // that playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    /* use the service's copy of this activity's playlist */

                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // changes to the current index or the playback state made by either side
                        // are seen by both.
                        playlist = servicePlaylist;
                        // The start position is reset to 0 and autoplay turned off, the same pair
                        // this class writes whenever it hands a playlist to the service.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        /* update the list adapter's playlist to the service's playlist */

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        // The adapter does not exist yet if refreshList has not run. In that case
                        // it picks up the adopted playlist through the playlist field when it is
                        // created.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    /* The service doesn't have a playlist */

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The intent's track index wins over startAtFirstTrack. Both are cleared so that a
                // later refreshList does not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startAtFirstTrack = false;
                } else if (startAtFirstTrack) {
                    playTrack(0);
                    startAtFirstTrack = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept.
            serviceBound = false;
        }
    };

    // ---------------------------------------------------------------------------------------------

    /**
     * ServiceConnection for AudioCacheService connection/disconnection
     * notifications.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the cache service is pointed at its cache files and a cache pass is started.
        // CacheUpdateTask changes nothing without cacheService, so passes that ran before this
        // point updated no entries.
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");

            cacheService.prefetch("Audio73874_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // metadataRequest is dropped together with the binding.
            cacheBound = false;
            metadataRequest = null;
        }
    };

    /**
     * When set, the next refreshList or onServiceConnected that has both a playlist and a service
     * plays track 0 and then clears the flag. onCreate starts it out as false.
     */
    private boolean startAtFirstTrack;
    /**
     * True while the track info dialog is meant to be on screen. It is saved across recreation,
     * and while it is set onCreate loads the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private static boolean sessionStarted = true;

    /** The stream URL whose status page last could not be read. */
    volatile String lastBadHtml;

    /** Variables to keep in the status of the info dialog between orientation changes. */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. onPrepareDialog fills the dialog from these fields rather
     * than from the track, so after recreation the saved values bring the dialog back without
     * another fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * needRefreshAction decides whether the options menu keeps the refresh action, and it is true
     * for an expandable playlist. startProgressPending records a request to show refresh progress
     * that arrived before the menu item existed. Both flags are saved in instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressPending;

    /** Index passed to the station name lookup when sharing. */
    int selectedShortClickIndex = -1;

    /** True if the playlist can be expanded from a remote resource. */
    private boolean playlistExpandable;

    /**
     * Both colors are replaced by applyThemeColor(-1) at the end of onCreate. primaryColor tints
     * the buttons, the texts and active mode indicators; accentColor tints the mode indicators
     * when they are inactive.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /** An item for which we are getting info. */
    AudioItem pendingTrackInfoItem;

    /**
     * The running track info fetch. It is kept so that cancelling the progress dialog or
     * destroying the activity can cancel it, and it is set back to null when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    private static AdGate adHelper = new AdGate();

    /** Keep track of the refresh menu item. */
    private MenuItem refreshMenuItem;

    /**
     * Last background color that applyColors gave the player controls.
     */
    private int controlsColor;

    /** Context menu groups; the first three are also permission request codes. */
    private static final int MNU_RINGTONE = 1;
    private static final int MNU_NOTIFICATION_SOUND = 2;
    private static final int MNU_ALARM_SOUND = 3;
    private static final int MNU_SHARE = 4;
    private static final int MNU_TRACK_INFO = 6;
    private static final int MNU_CACHE_PLAY = 11;
    private static final int MNU_DOWNLOAD = 12;
    private static final int MNU_CANCEL_DOWNLOAD = 13;
    /**
     * MNU_PLAY is offered for a downloaded track and MNU_IMMEDIATE_PLAY for streaming one. Both
     * end in playTrack, so the group only decides the menu label.
     */
    private static final int MNU_PLAY = 14;
    private static final int MNU_IMMEDIATE_PLAY = 15;
    private static final int MNU_PAUSE_CACHED = 16;
    private static final int MNU_STOP_CACHED = 17;
    private static final int MNU_RESET_CACHED = 18;
    private static final int MNU_DELETE = 19;

    /** Request code for the write settings screen. */
    private static final int MNU_WRITE_SETTINGS = 50;

    /** Dialog ids. */
    private static final int DLG_RADIO_INFO = 2;
    /**
     * The ids are the keys for showDialog and removeDialog and for the switches in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DLG_GETTING_INFO = 3;

    // Runnables (typically used for handlers)
    // ---------------------------------------------------------------------------------------------

    /* Toggles the current time view to blink while paused. */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick, so the current time text alternates between visible and
        // invisible. stopBlinking forces it back to visible.
        @Override
        public final void run() {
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

    /**
     * Polls the service once a second while it plays, so the seek bar and time text follow
     * getPosition. The runnable posts itself again only while isPlaying is true, so the loop ends
     * on pause or stop; updatePlayerViews starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // -1 means the position is unknown, and the text then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows the progress indicator of the refresh action, or remembers to do so once the action
     * exists.
     */
    private void startRefreshing() {
        // Example: onCreate calls this while the manager is still expanding and the options menu
        // does not exist yet. pending then becomes true, and onCreateOptionsMenu calls this again
        // once it has found refreshMenuItem.
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }

        startProgressPending = pending;
    }

    /**
     * Hides the progress indicator of the refresh action.
     */
    private void stopRefreshing() {
        // The pending flag is cleared too, so a later onCreateOptionsMenu does not restart the
        // progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressPending = false;
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the audio service.
     */
    private void updatePlayerViews() {
        // Looked up again on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // There are two paths. When the service holds this playlist, the controls follow the
        // service's track. Otherwise everything is reset to the idle state and the blink stops.
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Without a current track the bar stays enabled but sits at 0.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only overwritten when no title view is cached, no status exists
                    // yet, or the status is the no_track text. An error message or now-playing
                    // text already on screen is therefore kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    String currentTime;

                    // -1 stands for an unknown position and shows as progress 0 and 0:00; a
                    // duration of -1 likewise shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    final int duration = audioService.getDuration();

                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The once-a-second progressUpdater is started only while playing, so a paused
                    // track shows a fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call replaces the previous listener. Only touches by the user seek, and
                // only while the service still holds this playlist at the moment of the touch. The
                // time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress,
                                                        final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });

                // Returning here skips the reset below, which applies only when the service does
                // not hold this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The rows are redrawn against the reset state.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Queues a message to save the playlist.
     */
    private void savePlaylist() {
        // The intent carries only the action and the file name. The playlist itself travels
        // through the manager's static setter, which is called before the service is started.
        final Intent intent = new Intent(
                "com.brirotec.touba.Audio73874.PlaylistManager.action.SAVE",
                null, this, Audio73874_PlaylistManager.class);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio73874_playlist.json");

        Audio73874_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the blinking of the current time and makes it visible.
     */
    private void stopBlinking() {
        // The timer is stopped and the time text left visible, whichever phase the blink was in.
        if (blinkAnimator != null && currentTimeView != null) {
            blinkAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinking of the current time.
     */
    private void startBlinking() {
        if (blinkAnimator != null) {
            blinkAnimator.start();
        }
    }

    /**
     * Queues a message to load the saved playlist.
     *
     * @param maxAgeMillis the maximum age of the saved playlist
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. NOT_LOADED falls back to expandPlaylist.
        final Intent intent = new Intent(
                "com.brirotec.touba.Audio73874.PlaylistManager.action.LOAD",
                null, this, Audio73874_PlaylistManager.class);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio73874_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the track info fields from a track and its Shoutcast status.
     */
    private void setTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String shoutcastText;

        // Only real status info builds the extended title and the status block. Null or the value
        // of ShoutcastInfo.empty() yields the bare title and an empty status text.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");

            // Example: item title Radio One with song title Song A gives Radio One, a blank line,
            // then Song A. An empty song title leaves just Radio One.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;

            // The status block lists, one per line: online or offline (online when status is
            // non-zero), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // Stream status carries no artist, album or year. Those fields are blanked, so
        // onPrepareDialog hides their rows.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Closes the progress dialog and shows the track info dialog.
     */
    private void showTrackInfoDialog(final AudioItem trackItem, final ShoutcastInfo info) {
        // The task and the pending item are cleared on the calling thread, ahead of the posted
        // runnable, so onSaveInstanceState no longer records a fetch in flight. The dialog work
        // itself is posted to handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so a later request builds and
                    // prepares a fresh one.
                    removeDialog(DLG_GETTING_INFO);
                    setTrackInfo(trackItem, info);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the info view only while it is set.
                    showingTrackInfo = true;
                    showDialog(DLG_RADIO_INFO);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle mode indicator view.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle icon in the accent color. SHUFFLE keeps the current icon
        // and uses the primary color. Any other mode falls back to the shuffle icon in the accent
        // color.
        final ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (buttonView != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    buttonView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    buttonView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets and saves the shuffle mode.
     *
     * @param shuffleMode the new mode
     * @param message     a message to show, or null
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // The mode is applied to the activity's playlist first, which is shuffled at once when
        // shuffle turns on. It is then applied to the service's copy and saved, so getShuffleMode
        // returns it later.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service copy is reshuffled only when there is no activity playlist or hasSameOrder
        // reports that the two orders differ.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored by enum name under PLAYLIST_MODE, and getSavedShuffleMode turns it back with
        // valueOf, so the stored name must be a ShuffleMode constant. commit writes synchronously.
        final SharedPreferences prefs = getPreferences4();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast; the options menu relies on this to change the
        // mode silently.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets and saves the repeat mode.
     *
     * @param repeatMode the new mode
     * @param message    a message to show, or null
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // Both the service and the activity's playlist receive the mode. The preference is then
        // saved under REPEAT_MODE for getSavedRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPreferences4();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a dialog that explains why a permission is needed.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. The
        // cancel listener covers the dialog being cancelled without a button, for example with
        // back.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing true if the audio is playing
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only when the service is playing this activity's playlist. While the service
        // plays a different playlist, this screen offers Play.
        final boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if the cache file exists.
     */
    private boolean isCachedFile(final String fileName) {
        // True only when the cache service is bound, a non-empty name is given, and a file exists
        // at the path the service returns for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns true if the URL is not the one whose status page last failed.
     */
    private boolean isNewHtml(final String url) {
        // Example: after a fetch for URL u fails with -1 or -3, lastBadHtml is u. This then
        // returns false for u and true for any other URL. A null URL returns false.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks the storage permission before setting a track as a sound.
     *
     * @param menuGroup  the context menu group of the sound type
     * @param trackIndex the index of the track
     */
    private void requestAudioAs(final int menuGroup, final int trackIndex) {
        // The pending values are stored first so that the rationale dialog and
        // onRequestPermissionsResult can finish the request later. Without storage permission, the
        // request goes through a rationale dialog when the platform asks for one, or straight to
        // requestPermissions; both use the menu group as request code. With the permission the
        // sound is set at once.
        pendingRingtoneType = menuGroup;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds the menu group here, so
                                        // it becomes the request code that
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio73874.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        return;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, menuGroup);
            return;
        }

        // Maps the menu group to its RingtoneManager type. Any other group sets nothing but still
        // clears the pending values below.
        switch (menuGroup) {
            case MNU_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case MNU_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MNU_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands this activity's playlist to the audio service, keeping the current track.
     */
    private void mergePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.sync();

                // The receivers call this after assigning the new list to playlist, so playlist
                // and newPlaylist are the same object here. If the service list does not match it
                // and isSamePlaylist also rejects it, the method returns and the service keeps its
                // own list. Otherwise the current track's position is carried over into
                // newPlaylist.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: the service is at index 3, but item 3 of its list is not its
                    // current item. The current item is then looked up in newPlaylist, first with
                    // indexOf and then by URI; if found at 5, newPlaylist's current index becomes
                    // 5. A missing current item gives -1, which isValidIndex rejects.
                    int position = serviceList.getCurrentIndex();

                    if (position == -1 || !AudioItem.areSame(serviceList.getItem(position),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);

                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The playback state is copied even when the lists match, so newPlaylist reports
                // the service's state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // Clearing startPosition keeps the service from jumping back into an old position of
            // the replaced playlist.
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * Asks the user to allow changing system settings.
     *
     * @param menuGroup  the context menu group of the sound type
     * @param trackIndex the index of the track
     */
    private void requestWriteSettings(final int menuGroup, final int trackIndex) {
        // The positive button opens the system screen for changing system settings, scoped to this
        // app through a package: URI, with request code MNU_WRITE_SETTINGS. onActivityResult then
        // checks the permission again and continues with requestAudioAs.
        pendingRingtoneType = menuGroup;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, MNU_WRITE_SETTINGS);
                                return;
                            }

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the status is kept even when the layout
     * has no title view.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the SetRingtone service to use a track as a sound.
     *
     * @param trackIndex the index of the track
     * @param soundType  the RingtoneManager sound type
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // Checks run in this order: external storage mounted, a playlist present, an item at a
        // valid index, not a live stream, and a phone radio for ringtones. Each failure shows its
        // own long toast and stops. The work itself happens in SetRingtoneService, whose result
        // comes back to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot be set as sounds; the toast names the sound type that
                    // was asked for.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need a phone radio as reported by isCellPhone; notification
                    // and alarm sounds do not.
                    if (!isCellPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Starts playing a track of the playlist.
     *
     * @param index the index of the track
     */
    private void playTrack(final int index) {
        // The playlist's current index is moved first. This happens even when no play request
        // follows because the adapter has no item at that index or there is no service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null
                && audioService != null) {
            // The service gets this playlist and then a play intent whose TRACK_INDEX extra names
            // the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);

            startService(intent);

            // The title view is forgotten so the next title update looks it up again.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind it, and
            // onServiceConnected refreshes the views. Otherwise they are refreshed right away.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerViews();
        }
    }

    /**
     * Returns the event name of this activity.
     *
     * @return the event name
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name of a sound type.
     *
     * @param soundType the RingtoneManager sound type
     * @return the name of the sound type
     */
    private String getSoundTypeName(final int soundType) {
        // Any value other than the three RingtoneManager types throws IllegalArgumentException, so
        // callers must pass one of them. SetRingtoneReceiver defaults a missing type to
        // TYPE_RINGTONE.
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Queues a message to expand the playlist.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.brirotec.touba.Audio73874.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio73874_PlaylistManager.class);

        /* there is no current playlist yet so build a stub playlist for the expander */

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // The stub carries the same key, source and playlistId as the playlist built in onCreate,
        // plus the current modes. It reaches the manager through the static setter before the
        // service is started. The track arrays follow as resource ids, and the manager is asked to
        // save the result.
        builder.key = "Audio73874/playlist_56";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio73874_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73874_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73874_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73874_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73874_track_types);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio73874_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING error broadcast
        // stops it.
        startRefreshing();
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // Cancelling with true interrupts a running pass. The new task gets the activity reference
        // before execute because doInBackground reads the playlist and both services through it.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }

        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * Fills the scrollable list view with items.
     */
    private void refreshList() {
        // Returns early when called before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The adapter is created once, with this activity as its context, context-menu listener
        // and click listener; later calls only swap its playlist.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio73874));
        } else {
            final PlaylistAdapter castedAdapter = (PlaylistAdapter) adapter;

            if (castedAdapter != null) {
                castedAdapter.setPlaylist(playlist);
            }
        }

        // Every refresh restores the saved scroll row and starts a cache pass, so the new rows
        // show current cache states.
        restoreListPosition();
        syncCache();

        /* start a pending automatic play unless the service is busy with this playlist */

        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                final boolean isPlayingActivityList =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on some other
                // playlist. A paused track of this same playlist, or anything playing, is left
                // alone. Example: with the service paused on this list and autoPlayTrackIndex 2,
                // nothing plays, yet the index is still cleared.
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!isPlayingActivityList))) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (startAtFirstTrack) {
                final boolean isPlayingActivityList
                        = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!isPlayingActivityList))) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear.
                return;
            }

            startAtFirstTrack = false;
        }
    }

    /** Key names for saving preferences */
    private final static String REPEAT_MODE = "REPEAT_MODE";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Gets the audio preferences.
     *
     * @return the preferences.
     */
    private SharedPreferences getPreferences4() {
        // A named preferences file for the modes, separate from getPreferences(MODE_PRIVATE), the
        // activity's own file that holds the list position and player state.
        return getSharedPreferences("com.brirotec.touba.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode substitutes OFF when the key is missing, so
     * the playlist, service and OFF fallbacks are reached only when no preferences object comes
     * back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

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
     * Same order as getRepeatMode: saved preference, then the activity's playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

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

    /**
     * Get the saved repeat mode preference.
     *
     * @return the repeat mode or null if there are no preferences
     */

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getPreferences4();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant. Only setRepeatMode writes this key, and it uses name().
            final String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Get the saved shuffle mode preference.
     *
     * @return the shuffle mode or null if there are no preferences
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPreferences4();

        if (prefs != null) {
            final String name =
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            // Same rule as the repeat mode: only setShuffleMode writes this key, using name(), and
            // any other stored text makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Restores the number of the top visible track in the scrollable list, this is so changing from
     * landscape to portrait orientation doesn't scroll the list.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Returns 0, the first row, when nothing was saved.
            final int idx = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    /**
     * Saves the index of the top visible track in the scrollable list, this is so changing from
     * landscape to portrait orientation doesn't scroll the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is completely visible, and 0 is saved in that case.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (idx == -1) {
                idx = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", idx);

                    // The playback state name and the current index are stored next to the scroll
                    // row, under playerState and currentTrack.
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
     * Updates the shuffle and repeat indicators.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns true if the audio service has and is playing a playlist.
     *
     * @return true if the audio service has and is playing a playlist
     */
    private boolean isPlayingPlaylist() {
        // Playback state is not consulted. This is true whenever the service holds a playlist that
        // isSamePlaylist accepts as this activity's, including while paused or stopped.
        boolean playingPlaylist = false;

        if ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())) {
            playingPlaylist = true;
        }

        return playingPlaylist;
    }

    /**
     * Returns true if the user granted permission to change system settings.
     *
     * @return true if the user granted permission to change system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // The permission check exists only from API 23 (M); on earlier releases the permission
        // counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns true unless the device reports that it has no phone radio.
     *
     * @return true if the phone is a cell phone
     */
    private boolean isCellPhone() {
        // Only a manager that reports PHONE_TYPE_NONE makes this false; a missing TelephonyManager
        // counts as a phone.
        boolean isCell = true;

        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ((tm != null)
                && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            isCell = false;
        }

        return isCell;
    }

    /**
     * Returns true if external storage is readable and writeable.
     *
     * @return true if external storage is readable and writeable
     */
    private static boolean isExternalStorageMounted() {
        boolean mediaOK = false;
        // Only MEDIA_MOUNTED counts; any other state, including a read-only mount, does not.
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            /* we can read and write the media */

            mediaOK = true;
        }

        return mediaOK;
    }

    /**
     * Sets the background of the player controls and the color of their content.
     *
     * @param contentColor     the background color of the controls, or -1
     * @param toolbarTextColor the color of the controls' content, or -1
     */
    @Override
    protected final void applyColors(final int contentColor,
                                     final int toolbarTextColor) {

        // 0xffffffff is -1 as a Java int, the unset value, so the background changes only for a
        // real color.
        if (contentColor != 0xffffffff) {
            controlsColor = contentColor;

            final LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);

            if (playerControls != null) {
                playerControls.setBackgroundColor(controlsColor);
            }
        }

        // A toolbarTextColor of -1 makes applyThemeColor take the toolbar theme's text color.
        applyThemeColor(toolbarTextColor);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Set the color of the player buttons, the track title and the time views.
     *
     * @param wantedColor the color to use, or -1 for the toolbar theme's color
     */
    private void applyThemeColor(final int wantedColor) {

        /* try to make the other text match the control button color */

        if (wantedColor == -1) {
            // Without a toolbar theme attribute, primaryColor keeps its previous value.
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = wantedColor;
        }

        // accentColor starts equal to primaryColor. When a toolbar theme exists, it becomes that
        // theme's secondary text color, derived from primaryColor.
        accentColor = primaryColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next, the title and both times take primaryColor. The mode
        // indicators take accentColor until their own update methods recolor them.
        final ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        final TextView currentTime =
                (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleView =
                (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatView =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime =
                (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Fill in the context menu.
     *
     * @param menu  the context menu to add items to.
     * @param index the position of the item in the list
     */

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
                                          final int index) {

        // Every entry uses the track index as its item id, which onContextItemSelected reads back
        // with getItemId; the group id picks the action. Nothing is added for an invalid index.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {

                final AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MNU_TRACK_INFO, index, 0,
                            R.string.audio_context_menu_track_info);

                    // Cache entries follow the item's copy: play or delete it, cancel it while it
                    // downloads, otherwise stream or download it.
                    if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final CacheItem cacheItem = cacheService.getItem(item.uri);

                        if (cacheItem.downloaded) {
                            menu.add(MNU_PLAY, index, 0, R.string.audio_context_menu_play);
                            menu.add(MNU_DELETE, index, 0, R.string.audio_context_menu_delete_download);
                        } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                                || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(MNU_IMMEDIATE_PLAY, index, 0, R.string.audio_context_menu_play_stream);
                            menu.add(MNU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                        } else {
                            menu.add(MNU_IMMEDIATE_PLAY, index, 0, R.string.audio_context_menu_play_stream);
                            menu.add(MNU_CACHE_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(MNU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }

                        // Pause and stop appear only for the current track of this playlist while
                        // the service holds that playlist, and pause also needs it to be playing.
                        // Rewind appears for any cache-managed track.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            if (audioService.isPlaying()) {
                                menu.add(MNU_PAUSE_CACHED, index, 0, R.string.audio_context_menu_pause);
                            }
                            menu.add(MNU_STOP_CACHED, index, 0, R.string.audio_context_menu_stop);
                        }

                        menu.add(MNU_RESET_CACHED, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone needs a phone radio. Notification sound, alarm sound and share are
                // offered for every valid index, even when the item is null.
                if (ringtoneMenuEnabled) {
                    if (isCellPhone()) {
                        menu.add(MNU_RINGTONE, index, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(MNU_NOTIFICATION_SOUND, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(MNU_ALARM_SOUND, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(MNU_SHARE, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Returns the classes containing the android activities that this activity may call.
     *
     * @return an array that contains the class names
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array
                .activity_000_classes);
    }

    /**
     * Returns a string prefix that identifies actions unique to this activity.
     *
     * @return an activity-unique prefix string
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    // ---------------------------------------------------------------------------------------------

    // Callbacks
    // ---------------------------------------------------------------------------------------------

    /**
     * Implements ItemClickListener.onItemSelected.
     *
     * @param position the index of the selected item
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        /* play the clicked track */

        playTrack(position);

        getEventName();
        getString(R.string.Audio73874_activity_title);
    }

    /**
     * Gets a string that describes the activity. This string is used as the title in the header
     * view.
     *
     * @return the title
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73874_activity_title);
    }

    /**
     * Find out if the ads helper wants us to display ads.
     *
     * @return true if we should display ads
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    /**
     * Sets the main layout for the Audio activity.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Initializes the activity area used for displaying ads.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handle the return from the write settings screen.
     *
     * @param requestCode the request code passed to startActivityForResult
     * @param resultCode  the result code passed to setResult
     * @param data        the data Intent packet.
     */

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // This is the return from the screen opened by requestWriteSettings. If the permission is
        // now granted and a request is still pending, it continues into requestAudioAs; otherwise
        // the pending request is dropped.
        if (requestCode == MNU_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestAudioAs(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Implements View.OnClickListener.onClick.
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {

                /* "Play" button was clicked */

                if (audioService != null) {
                    // The activity's playlist is handed to the service before asking it to play
                    // the current index, or 0 without a playlist. The button therefore starts this
                    // list even when the service held another one.
                    Intent svc;

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    svc = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    svc.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                    startService(svc);

                    getEventName();
                    getString(R.string.Audio73874_activity_title);
                }
            } else if (id == R.id.pause) {

                /* "Pause" button was pressed */

                if (audioService != null) {
                    final Intent svc = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent svc = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(svc);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the command goes to it. Otherwise only the
                // local cursor moves back and the rows are redrawn; nothing plays.
                if (isPlayingPlaylist()) {
                    final Intent svc = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                    startService(svc);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                /* "Next" button click */

                if (isPlayingPlaylist()) {
                    // Same split as previous: a service command, or a local cursor move with
                    // AdvanceReason.MANUAL followed by a redraw.
                    final Intent svc = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(svc);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                /* shuffle mode button click */

                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                /* repeat mode button click */

                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string
                                        .repeating_current_song));

                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string
                                        .repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string
                                        .repeat_is_off));

                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a selected context menu item.
     *
     * @param item the selected menu item
     * @return true if the item was handled
     */

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index put there by onCreateItemContextMenu. -1 marks entries
        // from elsewhere, which go to the superclass.
        final int selectedIdx = item.getItemId();

        if (selectedIdx == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            case MNU_RINGTONE:

                /* set selected track as ringtone */

                if (ringtoneMenuEnabled) {
                    // Two permissions are needed in sequence. Changing system settings comes
                    // first, through requestWriteSettings and onActivityResult; storage comes
                    // second, through requestAudioAs.
                    if (canWriteSettings()) {
                        requestAudioAs(MNU_RINGTONE, selectedIdx);
                    } else {
                        requestWriteSettings(MNU_RINGTONE, selectedIdx);
                    }
                }

                break;

            case MNU_NOTIFICATION_SOUND:

                /* set selected track as notification sound */

                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAudioAs(MNU_NOTIFICATION_SOUND,
                                selectedIdx);
                    } else {
                        requestWriteSettings(MNU_NOTIFICATION_SOUND,
                                selectedIdx);
                    }
                }

                break;

            case MNU_ALARM_SOUND:

                /* set selected track as alarm sound */

                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestAudioAs(MNU_ALARM_SOUND, selectedIdx);
                    } else {
                        requestWriteSettings(MNU_ALARM_SOUND,
                                selectedIdx);
                    }
                }

                break;

            case MNU_SHARE:

                /* share the selected track */

                Intent intent = null;

                if (shareMenuEnabled) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(selectedIdx);

                        if (audioItem != null) {
                            // If the formatted text is empty, the station name text is used
                            // instead.
                            String titleText = getNowPlayingText(audioItem);

                            if (titleText.length() == 0) {
                                titleText = getString(R.string.listening_to,
                                        StationNames.getName(this, selectedShortClickIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, titleText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            case MNU_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIdx);

                    if (audioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog for
                        // DLG_GETTING_INFO reads it to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DLG_GETTING_INFO);
                    }
                }

                break;

            case MNU_PLAY:
            case MNU_IMMEDIATE_PLAY: {
                playTrack(selectedIdx);

                getEventName();
                getString(R.string.Audio73874_activity_title);
            }
            break;

            case MNU_CACHE_PLAY: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIdx);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play intent becomes the download's autoplay PendingIntent. It
                        // carries the track index, player type, playlist id, manager prefix,
                        // title, and a second PendingIntent that loads the saved playlist. Each
                        // PendingIntent gets its own request code from IdGenerator, because with
                        // flags 0 a matching earlier one would be reused with its old extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        final Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", selectedIdx);
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73874_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio73874_PlaylistManager.createLoadIntent(this,
                                "Audio73874_playlist.json");

                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent autoplayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // travels as a DOWNLOAD intent with AUTOPLAY set and the autoplay
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent svc = new Intent(
                                        "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                svc.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                svc.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(svc);
                            }

                            getEventName();
                            getString(R.string.Audio73874_activity_title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case MNU_DOWNLOAD: {
                Intent svc;

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIdx);

                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Live streams are not downloaded. An unbound cache service is started
                            // with a DOWNLOAD intent and AUTOPLAY false; a bound one gets
                            // downloadFile directly.
                            if (cacheService == null) {
                                svc = new Intent(
                                        "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                svc.putExtra("com.brirotec.touba.extra.FROM_URI",
                                        audioItem.uri);
                                svc.putExtra("com.brirotec.touba.extra.AUTOPLAY",
                                        false);

                                startService(svc);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
            }
            break;

            case MNU_DELETE: {
                Intent svc;

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(selectedIdx);

                    if (audioItem != null) {
                        // Same bound-or-intent split as the download entries, using the DELETE
                        // action.
                        if (cacheService == null) {
                            svc = new Intent(
                                    "com.brirotec.touba.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            svc.putExtra("com.brirotec.touba.extra.FROM_URI",
                                    audioItem.uri);

                            startService(svc);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
            }
            break;

            case MNU_PAUSE_CACHED: {
                if (audioService != null) {
                    if (playlist != null) {
                        final boolean isPlayingActivityList =
                                playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isPlayingActivityList) {
                            // Only the current track of this playlist can be paused or stopped
                            // from its menu. The start position is cleared and autoplay turned off
                            // before the command is sent.
                            if (playlist.isCurrentIndex(selectedIdx)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                final Intent svc = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());

                                startService(svc);
                            }
                        }
                    }
                }
            }
            break;

            case MNU_STOP_CACHED: {
                if (audioService != null) {
                    if (playlist != null) {
                        final boolean isPlayingActivityList =
                                playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isPlayingActivityList) {
                            if (playlist.isCurrentIndex(selectedIdx)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                final Intent svc = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());

                                startService(svc);
                            }
                        }
                    }
                }
            }
            break;

            case MNU_RESET_CACHED: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean viewUpdateNeeded = false;

                        final boolean isPlayingActivityList =
                                playlist.isSamePlaylist(audioService.getPlaylist());

                        // For the current track of this playlist, the player seeks to 0 and the
                        // cached progress resets. For any other track only the cached progress
                        // resets. Both paths need the audio service bound.
                        if (isPlayingActivityList && playlist.isCurrentIndex(selectedIdx)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist
                                                .getUri(selectedIdx),
                                        0);
                            }

                            viewUpdateNeeded = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist
                                    .getUri(selectedIdx), 0);

                            viewUpdateNeeded = true;
                        }

                        if (viewUpdateNeeded) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            break;

            case MNU_CANCEL_DOWNLOAD: {
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(selectedIdx);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Handled groups report true even when a check inside them led to no action.
        return true;
    }

    // ---------------------------------------------------------------------------------------------

    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    /**
     * Called when the Activity is ready for initializing. The Activity will set up initializing the
     * UI and prepare the playlist.
     *
     * @param savedInstanceState if not NULL, the saved state of the Activity. Use this parameter to
     *                           restore the Activity to its earlier state.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        Intent intent;

        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73874_activity_title);

        final ViewStub playerStub =
                (ViewStub) findViewById(R.id.music_controls);

        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their layout. The
            // findViewById calls below then find play, pause, previous, next and the indicators.
            playerStub.setInflatedId(-1);

            final View inflatedStub = playerStub.inflate();

            if (inflatedStub == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, and this activity handles all
        // their clicks in onClick.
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

        final ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton indicatorShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        final ImageButton indicatorRepeat =
                (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean waitingForTrackInfo = false;

        // After recreation, the dialog state, the last failed status URL, the title and the
        // refresh flags come back under the keys onSaveInstanceState writes. The two sets of keys
        // must stay in step.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean
                    ("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");

            // A saved pending item means a fetch was cut off. It changes the playlist load below
            // the same way an open dialog does.
            waitingForTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        // Only a fresh start reads the autoplay index, so recreating the activity does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra
                    ("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        startAtFirstTrack = false;

        // When the manager is already loading, no second request is sent. Its broadcast reaches
        // the receiver registered in onStart.
        if (!Audio73874_PlaylistManager.isLoading(this)) {

            /* compute the playlist */

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73874_track_types, R.array.Audio73874_track_files);

            if (playlistExpandable) {

                /* load the saved playlist; a fresh one unless a track info dialog is involved */

                needRefreshAction = true;

                long maxAgeMillis;

                // 86400000 ms is 24 hours. While the info dialog is open or its fetch is pending,
                // the maximum age is 0 instead.
                if (!showingTrackInfo && !waitingForTrackInfo) {
                    maxAgeMillis = 86400000;
                } else {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {

                /* playlist is loaded from resources so create it now */

                final Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);

                // Built with the same key, source, modes and playlistId that expandPlaylist gives
                // its stub.
                builder.key = "Audio73874/playlist_56";

                final Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Audio73874_track_files,
                        R.array.Audio73874_track_titles, R.array.Audio73874_track_descriptions,
                        R.array.Audio73874_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();

                playlist = tracksBuilder.build();

                // The list is filled right away, because no broadcast will deliver this playlist.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio73874_track_types,
                                R.array.Audio73874_track_files);

                // On a fresh start while loading, the refresh action is kept only for an
                // expandable playlist. After recreation the saved flags stand.
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows refresh progress, or marks it pending until the menu
            // exists.
            if (Audio73874_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Runs after the controls stub is inflated, so the views it tints exist; -1 takes the
        // colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Create an activity dialog.
     *
     * @return the dialog object
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dlg = null;

        switch (id) {
            case DLG_RADIO_INFO: {
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R
                        .layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface
                                .OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case DLG_GETTING_INFO: {
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);

                dlg = progressDialog;

                progressDialog.setMessage(getString
                        (R.string.getting_track_info));
                // Indeterminate, because the fetches report no progress.
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item, then discards the
                        // dialog so the next request builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            Audio73874.this.removeDialog(DLG_GETTING_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Created the activity's option menu.
     *
     * @param menu the options menu.
     */

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A progress request that came
        // before the menu is applied now that refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The activity is about to be destroyed.
     *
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

    /**
     * The action bar option menu handler.
     *
     * @param item the menu item clicked
     * @return true if processing completed, false otherwise
     */

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int itemId = item.getItemId();
        boolean isHandled = false;

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                isHandled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshList restores it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();

                isHandled = true;

                expandPlaylist();

                getEventName();
                getString(R.string.Audio73874_activity_title);
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:

                /* turn on or off shuffle mode */

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                // shuffle_mode_off keeps SEQUENTIAL. Passing a null message means no toast is
                // shown from the menu.
                if (itemId == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }

                setShuffleMode(shuffleMode, null);

                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:

                /* change the repeat mode */

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Without a playlist the mode is not changed, and the item falls through to the
                // superclass.
                if (playlist != null) {
                    if (itemId == R.id.repeat_mode_single) {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    } else if (itemId == R.id.repeat_mode_all) {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    }

                    isHandled = true;

                    setRepeatMode(repeatMode, null);
                }

                break;

            case R.id.stop:

                /* "Stop" button was pressed */

                if (audioService != null) {
                    final Intent svc = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(svc);
                }

                isHandled = true;
                break;

            case R.id.share:

                /* share the currently playing track/station */

                String titleText = "";

                // The service's text comes first: the listening_to string around the now-playing
                // text, unless that is the no_track text, plus the URI of a remote item. Without a
                // service track, the playlist's current item is formatted by getNowPlayingText.
                // The station name is the last fallback.
                if ((audioService != null) && (audioService.hasTrack())) {
                    final String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (trackTitle.equals(getString(R.string
                                .no_track)) == false) {
                            titleText = getString(R.string.listening_to,
                                    trackTitle);
                        }
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (titleText.length() > 0) {
                                titleText += " ";
                            }

                            titleText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    final int trackIndex = playlist.getCurrentIndex();

                    if (trackIndex != -1) {
                        titleText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to,
                            StationNames.getName(this, selectedShortClickIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleText);

                startActivity(intent);
                isHandled = true;
                break;

            default:
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats a track for sharing. The title comes first, then whichever of artist, album and year
     * are non-empty, joined by commas in parentheses, then the URI for a remote item, all wrapped
     * in the listening_to string. Example: title Morning, artist Ann, no album and year 1999 give
     * Morning (Ann, 1999). An empty title uses the URI alone, and a null item formats empty text.
     */
    private String getNowPlayingText(final AudioItem station) {
        String titleText = "";

        if (station != null) {
            final String stationName = station.title;

            if (stationName != null && stationName.length() > 0) {
                final String artist = station.artist;
                final String album = station.album;
                final String year = station.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                titleText = stationName;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";

                    if (hasArtist) {
                        titleText += artist;

                        if (hasAlbum) {
                            titleText += ", " + album;
                        }

                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleText += album;

                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }

                    titleText += ")";
                }

                if (station.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }

                    titleText += station.uri;
                }
            } else {
                final String stationUrl = station.uri;

                if (stationUrl != null && stationUrl.length() > 0) {
                    titleText = station.uri;
                }
            }
        }

        return getString(R.string.listening_to, titleText);
    }

    /**
     * The activity is about to be paused.
     *
     */

    @Override
    public void onPause() {
        // The scroll row saved here on each pause is what restoreListPosition reads back.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Prepare a dialog for displaying. The track info dialog is filled from the saved fields; the
     * progress dialog starts a task that reads the info of the pending track.
     *
     * @param id     the id of the dialog
     * @param dialog the dialog to prepare
     */

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DLG_RADIO_INFO) {
            // The info dialog is filled only while showingTrackInfo is set and trackInfoView
            // exists. Each section shows its heading, line and text when its field is non-empty,
            // and hides all three otherwise.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                final TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (titleText != null) {
                    String text;

                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;
                    } else {
                        // An empty or null title shows the track_has_no_title text.
                        text = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(text);
                }

                final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeader = trackInfoView.findViewById
                        (R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById
                        (R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeader = trackInfoView
                        .findViewById(R.id.description_heading);
                final View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                        if (scrollview != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // trackInfoScrollY is 0 after a fresh fetch and the saved offset after
                            // recreation.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_INFO) {
            // The fetch depends on the kind of track. Live streams read the stream's status unless
            // that URL last failed. Assets are read from the app's asset files. Anything else is
            // read by StreamInfoTask.
            if (pendingTrackInfoItem != null) {
                final AudioItem trackItem = pendingTrackInfoItem;

                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;

                        final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo info) {
                                showTrackInfoDialog(trackItem, info);
                            }

                            @Override
                            public void onError(final String url, final int errorCode) {
                                // An unreadable status page (-1) or none at all (-3) records the
                                // URL so the next request for it skips the fetch; other failures
                                // are asked again. lastBadHtml is also kept across rotation in
                                // onSaveInstanceState.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);

                        // Stored so that cancelling the progress dialog can stop it.
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    // A URL whose status last failed is not fetched again; the dialog opens with
                    // the plain title.
                    showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackInfoItem = trackItem;

                // The listener posts to handler before touching the fields and dialogs. The status
                // text is blank for this kind of track.
                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album,
                                            final String artist, final String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DLG_GETTING_INFO);
                                    trackInfoTitle = trackItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DLG_RADIO_INFO);
                                }
                            });
                        }
                    }
                };

                if (trackItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);

                    trackInfoTask = assetTask;

                    try {
                        String filename = trackItem.uri;
                        final String folder = playlist != null ? playlist.folder : null;

                        // Example: folder music and URI a.mp3 open music/a.mp3. An empty or
                        // missing folder opens a.mp3.
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        final AssetFileDescriptor assetDesc =
                                getAssets().openFd(filename);

                        assetTask.execute(new AssetFileDescriptor[]{assetDesc});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(trackItem, null);
                                }
                            });
                        }
                    }
                } else {
                    final StreamInfoTask streamTask = new StreamInfoTask(listener);

                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{trackItem.uri});
                }
            } else {
                // No pending item means no fetch is needed, so the dialog is shown from the saved
                // fields.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_INFO);

                            Audio73874.this.showDialog(DLG_RADIO_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Executes just before the menu is displayed. Update the menu items according to the current
     * state of attributes.
     *
     * @param menu the menu that will be displayed.
     * @return true if the processing completed successfully, false otherwise.
     */

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current modes. Any shuffle mode other than
        // SEQUENTIAL checks shuffle_mode_on. Any repeat mode other than ONE_TRACK and ALL_TRACKS
        // checks repeat_mode_off.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;

                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }

                final MenuItem item =
                        shuffleMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;

                        break;

                    default:
                        break;
                }

                final MenuItem item = repeatMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Implement the callback to check the permissions that were requested with
     * ActivityCompat.requestPermissions.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // The request codes are the sound menu groups passed by requestAudioAs, and the pending
        // track index stored there picks the track. A denial sets nothing, and the pending values
        // are cleared whatever the outcome.
        switch (requestCode) {
            case MNU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MNU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MNU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The activity is about to be restarted after having been stopped which is just before
     * onStart() is called.
     */

    @Override
    protected void onRestart() {
        super.onRestart();

        /* reload saved playlist if activity has an expanded playlist */

        if (playlistExpandable) {
            // Only expandable playlists are refreshed on return. An EXPANDED status expands the
            // resources again, SAVED loads the saved copy with the 24-hour limit, and other
            // statuses change nothing.
            AdManager.refresh();

            final PlaylistStatus playlistStatus = Audio73874_PlaylistManager.readStatus(this);

            /* expand playlist from resources again */

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * Restores the saved instance state.
     *
     * @param savedInstanceState the instance state bundle
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Notes that the activity is being re-created for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The activity is about to be terminated, save important data.
     *
     * @param state the bundle that accepts the data.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        // A fetch in flight is saved so that onCreate can tell one was cut off.
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view. If the dialog is not showing, no
        // offset is written and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollview =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * The Activity is becoming visible to the user. Finish initializing this activity.
     *
     */

    @Override
    public void onStart() {

        super.onStart();

        /* get the selected player preference */

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress is cleared only in onStop, and only after an established binding. So
        // onStart does not issue a second bind while one is outstanding.
        if (!serviceBound) {
            if (!bindingInProgress) {
                bindingInProgress = true;

                // Binds with the START action and player type 0; the rest of the setup happens in
                // onServiceConnected.
                Intent audioIntent = new Intent(
                        "com.brirotec.touba.audio.action.START", null, this, AudioService.class);

                audioIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        /* register for notifications from the audio service */

        if (audioReceiver == null) {
            // All three receivers use LocalBroadcastManager, so only broadcasts sent within this
            // app's process reach them.
            final IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");

            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        /* register for notifications from the SetRingtone service */

        if (ringtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /* register for messages from the playlist manager service */

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.brirotec.touba.Audio73874.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.brirotec.touba.Audio73874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio73874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio73874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio73874.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The views are updated before the service connects, using audioService from an earlier
        // binding if there was one, and updated again in onServiceConnected.
        updatePlayerViews();
    }

    /**
     * The Activity is no longer visible, disconnect from the audio service.
     *
     */

    @Override
    public void onStop() {
        // Teardown mirrors onStart: save, cancel the cache pass, unbind both services, then
        // unregister the receivers and null them so onStart registers fresh ones.
        super.onStop();

        /* save the expanded playlist */

        if (playlistExpandable) {
            // Skips a second save while the manager is still saving.
            if (!Audio73874_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        /* cancel the cache update task */

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            bindingInProgress = false;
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

        // The views are forgotten so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Receives notifications from the SetRingtone service.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // A missing type defaults to ringtone; the type names the sound in the toast.
            final int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    /**
     * Receiver for messages from the playlist manager service.
     *
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.brirotec.touba.Audio73874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds this activity's previous one, meaning the new list may take
                // its place.
                final boolean wasPlayingAndConnected = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the replacement and put on the new list, so they are
                // not taken from the loaded list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                /* the playlist is shared through a static field of the playlist manager */

                final Playlist newPlaylist = Audio73874_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist carries the service's current track into the new list.
                    // refreshList then shows it and may start a pending automatic play.
                    mergePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // The loaded list is saved straight back with the current modes.
                    savePlaylist();

                    if (wasPlayingAndConnected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerViews();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.brirotec.touba.Audio73874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so it is built again from the resource arrays.
                expandPlaylist();

            } else if ("com.brirotec.touba.Audio73874.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same steps as PLAYLIST_LOADED but without saving, since expandPlaylist already
                // asked the manager to save after expanding. Refresh progress stops even when no
                // playlist came back.
                final boolean wasPlayingAndConnected = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                /* the playlist is shared through a static field of the playlist manager */

                final Playlist newPlaylist = Audio73874_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (wasPlayingAndConnected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshing();
            } else if ("com.brirotec.touba.Audio73874.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                /* nothing to do after saving */

            } else if ("com.brirotec.touba.Audio73874.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name, or valueOf throws. Only
                // ERROR_EXPANDING needs action, which is to end the refresh progress.
                final String status =
                        intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");

                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }

            }
        }
    }

    /**
     * Receiver for messages from the cache manager service.
     *
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts from the service are ignored while it does not hold this playlist, so
            // playback started from elsewhere does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText =
                        intent.getStringExtra("com.brirotec.touba.extra.STATE");

                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must send a
                // PlaybackState name.
                final AudioService.PlaybackState audioState =
                        AudioService.PlaybackState.valueOf(stateText);

                switch (audioState) {
                    // While preparing, the pause button is already shown and the bar and time are
                    // reset to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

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

                        // A stopped track clears the title to empty, unless it already shows
                        // no_track.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string
                                .no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.brirotec.touba.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                boolean clearTitle = false;

                // Empty text becomes no_track. Otherwise, if the service is stopped and the title
                // shows something other than no_track, the title is blanked. Example: stopped,
                // with title Song A, new text Song B sets an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService
                            .PlaybackState.Stopped && (statusText != null)
                            && (!statusText.equals(getString(R.string
                            .no_track)))) {
                        clearTitle = true;
                    }
                }

                if (clearTitle) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
                /* nothing to do when the track changes */

            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // The error text stays as the title. While the title view is cached,
                // updatePlayerViews keeps it, because it replaces only a null or no_track status.
                final String errorMessage = intent.getStringExtra
                        ("com.brirotec.touba.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    /**
     * Updates the repeat mode indicator view.
     */

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // OFF uses the repeat icon in the accent color. ONE_TRACK uses the repeat-one icon in the
        // primary color, and ALL_TRACKS the repeat icon in the primary color. The setColorFilter
        // call after the switch sets the final tint in every case.
        int color = accentColor;
        Drawable icon = null;
        final ImageView buttonView = (ImageView) findViewById(R.id.indicator_repeat);

        if (buttonView != null) {
            switch (repeatMode) {
                case OFF:
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);

                    color = accentColor;
                    break;

                case ONE_TRACK:
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);

                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);

                    buttonView.setImageDrawable(icon);
                    buttonView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    icon = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);

                    break;
            }

            buttonView.setImageDrawable(icon);
            buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings the cache states of the playlist's tracks up to date.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by syncCache before execute. doInBackground reads the playlist and both services
         * through it on a background thread.
         */
        Audio73874 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a Boolean, which is auto-unboxed here.
            final Boolean needsViewUpdate = (Boolean) result;

            // The rows are redrawn only when the pass changed an entry.
            if (!isCancelled()) {
                if (needsViewUpdate) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object... args) {
            // Two loops run the same file checks; the loop used when an audio service exists also
            // moves playing states. The file checks apply to tracks with a cache entry. The state
            // of the current track is set whether it has an entry or not. The result tells
            // onPostExecute whether anything changed.
            boolean needsViewUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean restart = CacheSettings.isAutoDownloadEnabled();
                final int trackCount;

                if (activity.audioService != null) {
                    AudioItem playingItem = null;

                    // When the service holds another playlist, every PLAYING or STREAMING entry
                    // here becomes STOPPED below, whatever the comparison with the placeholder
                    // item yields.
                    final boolean isPlayingActivityList = activity.playlist.isSamePlaylist
                            (activity.audioService.getPlaylist());

                    if (isPlayingActivityList) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    trackCount = activity.playlist.size();

                    for (int position = 0; position < trackCount; ++position) {
                        // Checked for each track, so a cancelled pass stops early.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem trackItem =
                                activity.playlist.getItem(position);

                        if (trackItem != null) {
                            final String filePath = trackItem.uri;

                            final boolean hasPlayingItem =
                                    trackItem.isSameAs(playingItem);

                            // hasCacheEntry guards getItem, so tracks that were never cached skip
                            // the file checks.
                            if (activity.cacheService.hasCacheEntry(filePath)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getItem(filePath);

                                // A downloaded entry stays downloaded only while keepCached is on
                                // and its file exists. Example: with caching disabled, keepCached
                                // is false and hasCacheFile stays false, so the entry is marked
                                // not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean hasCacheFile = false;

                                    if (keepCached) {

                                        /*
                                         * the "keep tracks in cache" option is turned on
                                         */

                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                final File cacheFile =
                                                        new File(activity.cacheService.getFilePath(cacheItem.fileName));

                                                if (cacheFile.exists()) {
                                                    hasCacheFile = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!hasCacheFile) {
                                        activity.cacheService.setDownloaded(
                                                filePath, false);

                                        needsViewUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // State DOWNLOADED without the downloaded flag: the flag is
                                    // set when the file exists, otherwise the state drops to NONE.
                                    // The rows are redrawn in both cases.
                                    boolean hasCacheFile = false;

                                    if (keepCached) {

                                        /*
                                         * The "keep tracks in cache" option is turned on
                                         */

                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                final File cacheFile =
                                                        new File(activity.cacheService.getFilePath(cacheItem.fileName));

                                                if (cacheFile.exists()) {
                                                    hasCacheFile = true;
                                                }
                                            }
                                        }
                                    }

                                    if (hasCacheFile) {
                                        activity.cacheService.setDownloaded(filePath,
                                                true);
                                    } else {
                                        activity.cacheService.setStatus(filePath,
                                                CacheItem.CacheState.NONE);
                                    }

                                    needsViewUpdate = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued tracks that are downloadable and
                                // not live are restarted.
                                if (restart && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable()) {
                                        if (!trackItem.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(filePath);
                                        }
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING left on a track that is not the
                                    // service's current item of this playlist becomes STOPPED.
                                    if (!isPlayingActivityList || !hasPlayingItem) {
                                        activity.cacheService.setStatus(filePath,
                                                CacheItem.CacheState.STOPPED);

                                        needsViewUpdate = true;
                                    }
                                }
                            }

                            // The current track of this playlist is marked STREAMING or PLAYING
                            // while it plays and PAUSED while paused. A stopped service changes
                            // nothing here.
                            if (isPlayingActivityList) {
                                if (hasPlayingItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(filePath,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(filePath,
                                                    CacheItem.CacheState.PLAYING);
                                        }

                                        needsViewUpdate = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(filePath,
                                                CacheItem.CacheState.PAUSED);

                                        needsViewUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded and file checks run, and
                    // playback states are left as they are.
                    trackCount = activity.playlist.size();

                    for (int position = 0; position < trackCount; ++position) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem trackItem =
                                activity.playlist.getItem(position);

                        if (trackItem != null) {
                            final String filePath = trackItem.uri;

                            if (activity.cacheService.hasCacheEntry(filePath)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getItem(filePath);

                                if (cacheItem.downloaded) {
                                    boolean hasCacheFile = false;

                                    if (keepCached) {

                                        /*
                                         * the "keep tracks in cache" option is turned on
                                         */

                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                final File cacheFile =
                                                        new File(activity.cacheService.getFilePath(cacheItem.fileName));

                                                if (cacheFile.exists()) {
                                                    hasCacheFile = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!hasCacheFile) {
                                        activity.cacheService.setDownloaded(filePath,
                                                false);

                                        needsViewUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheFile = false;

                                    if (keepCached) {

                                        /*
                                         * the "keep tracks in cache" option is turned on
                                         */

                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0) {
                                                final File cacheFile =
                                                        new File(activity.cacheService.getFilePath(cacheItem.fileName));

                                                if (cacheFile.exists()) {
                                                    hasCacheFile = true;
                                                }
                                            }
                                        }
                                    }

                                    if (hasCacheFile) {
                                        activity.cacheService.setDownloaded(filePath,
                                                true);
                                    } else {
                                        activity.cacheService.setStatus(filePath,
                                                CacheItem.CacheState.NONE);
                                    }

                                    needsViewUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }

            // True when any entry changed.
            return needsViewUpdate;
        }
    }
}
