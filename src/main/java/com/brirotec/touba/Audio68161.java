/*
 * Runs an audio player screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and drives a bound AudioService by sending it start-service intents, while copying
 * the service's state into the seek bar, time labels, title and play/pause buttons. onStart binds
 * the playback and cache services and registers three local broadcast receivers; onStop saves an
 * expandable playlist, cancels the cache sync, unbinds both services and unregisters the
 * receivers. Loading and expansion run in Audio68161_PlaylistManager, and its broadcasts swap in
 * the new playlist, keep the stored shuffle and repeat modes, and pass the list to the service. A
 * background CacheSyncTask matches cache entries against files on disk and the playing item, while
 * long-press menus start downloads, set sounds after permission checks, share tracks or open a
 * track-info dialog filled by asynchronous metadata tasks.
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

import com.brirotec.touba.Playlist.RepeatMode;
import com.brirotec.touba.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's context-menu and
 * item-click listener. The adapter therefore sends row taps to onItemClick and long-press menus to
 * onCreateItemContextMenu, and those menus come back through onContextItemSelected.
 */
public class Audio68161 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists. It is saved and
     * restored with instance state. updatePlaybackUi compares it with the no_track string to
     * decide whether the service's now-playing text should replace it.
     */
    private String statusText;
    /**
     * Cached title view, looked up lazily in setTrackTitle. playTrack and onStop clear it. A null
     * value also makes updatePlaybackUi treat the title as stale and fetch the service's
     * now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Time labels are looked up lazily by their setters, and a missing label silently drops the
     * text. The blink timer and stopTitleBlink work on currentTimeView only after it has been
     * found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons. updatePlayPauseButtons makes one of
     * the two visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from the layout by updatePlaybackUi and cleared in onStop. The progress runnable
     * and the position broadcast skip the update while it is null, and the Stopped broadcast looks
     * it up again.
     */
    private SeekBar seekBar;
    /**
     * Each receiver is registered on the local broadcast manager in onStart only while its field
     * is null, and is unregistered and set back to null in onStop, so a non-null field means the
     * receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Blink the current time while paused.
    private boolean titleVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible, and does nothing until
     * the label has been looked up. titleVisible starts false, so the first run hides the label.
     * It is started when the service pauses on this playlist and stopped through stopTitleBlink,
     * which also makes the label visible again.
     */
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is used, so it tells what the next run will do:
                // true means the next run shows the label.
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Set by applyColors from its textColor argument and used as the background of the
     * music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Both colors start at the same value and are replaced by applyThemeColors, which onCreate
     * calls with -1. The active color tints play, pause, prev, next and the time and title texts,
     * and marks shuffle or repeat as on. The inactive color marks them as off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The playlist this screen shows. It is replaced when the playlist manager reports a load or
     * an expansion. isSamePlaylist compares it with the service's playlist to decide whether this
     * screen is the one currently playing.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder's reference and cleared only in onDestroy, so it
     * can still point at the service after onStop has unbound.
     */
    private AudioService audioService;
    private PlaybackTimer pendingLoader;
    /**
     * Only one CacheSyncTask is kept. syncCache cancels the previous task before starting a new
     * one, and onStop cancels it and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none was given. It
     * is consumed once, either when the service connects or when refreshTrackList runs with both a
     * playlist and a service present. It is reset to -1 in both places.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks for track 0 to be played at the same points when no index is pending. It is cleared
     * together with the index so it acts only once.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding marks a bind request in flight, and onStart skips binding while it or
     * serviceBound is set. serviceBound becomes true only in onServiceConnected, and onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Records that the refresh progress view was requested while the refresh menu item did not
     * exist yet. onCreateOptionsMenu applies it once the item is found. It is saved across
     * recreation.
     */
    private boolean progressPending;

    /**
     * True when the playlist is expandable. It keeps the refresh item in the options menu; when
     * false, the item is removed.
     */
    private boolean refreshActionNeeded;
    /**
     * The refresh item found by onCreateOptionsMenu. It is null when the menu has no refresh item
     * or has not been built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Rotation of the default display read in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    // Local settings for menus
    private boolean ringtoneMenuEnabled = true;
    /**
     * Together with ringtoneMenuEnabled, these flags decide whether the matching context-menu
     * entries are added and whether their selections are handled. Turning one off removes the
     * entry and also ignores a selection for it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, the share item is removed from the options menu. When true, it is pinned to the
     * action bar with a share icon.
     */
    private boolean shareActionVisible = true;

    // Mode state
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the track resources describe a playlist that the playlist manager must expand,
     * rather than one built directly from the resource arrays. It decides loading in onCreate,
     * reloading in onRestart and saving in onStop, and it is saved across recreation.
     */
    private boolean playlistExpandable = false;

    // Timer for updating seek bar
    private final Handler mainHandler = new Handler();
    /**
     * Reads the service position once and writes it to the seek bar and the current-time label. It
     * then posts itself again one second later, but only while the service reports playing, so the
     * loop ends by itself on pause or stop. updatePlaybackUi and the Playing broadcast start it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            AudioService player = Audio68161.this.audioService;
            if (player != null) {
                SeekBar progress = Audio68161.this.seekBar;
                if (progress != null) {
                    int time = player.getPosition();
                    // A position of -1 means none is known, and the label shows 0:00 for it.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        String timeText = formatTime(time);
                        setCurrentTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }
                    // The next run is posted on the seek bar view, so it runs on the main thread
                    // like the rest of the UI work.
                    if (player.isPlaying()) {
                        progress.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The metadata task that is running, if any. The progress dialog's cancel listener and
     * onDestroy cancel it, and each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and read by onPrepareDialog
     * to start the fetch. It is saved in instance state, and a restored value makes onCreate load
     * the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the info dialog shows fetched data; the OK button and cancelling clear it. It is
     * saved, and a restored true value also makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by the info dialog in onPrepareDialog. A null or empty field hides that row's
     * heading, divider and text. All of these fields are saved and restored so the dialog can be
     * filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it from the live view, a
     * posted scrollTo in onPrepareDialog applies it again, and it is reset to 0 whenever new info
     * arrives.
     */
    int trackInfoScrollY;
    private Toast toast = null;  // used to ensure only one at a time
    /**
     * URL of the last failed metadata fetch. isNewUrl compares against it, so a live stream with
     * this exact URL gets empty info instead of being fetched again. It is saved with instance
     * state.
     */
    volatile String lastFailedUrl;

    private static boolean initialized = true;

    /**
     * Field distinct from the trackIndex parameters that shadow it in several methods. It is only
     * passed to StationNames.getName when the share text would otherwise be empty.
     */
    int trackIndex = -1;
    private boolean retainingInstance;
    /**
     * Found in onCreate and used without a null check by playTrack, updatePlaybackUi and the
     * receivers, so the content layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Shared by all instances; shouldShowAds asks it whether ads may show for this screen.
     */
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();

    /**
     * The sound request (1, 2 or 3) and the track waiting on a permission, with -1 meaning nothing
     * is pending. Both are set before a permission flow starts and reset to -1 when the flow ends,
     * is refused or is cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrackIndex = -1;
    /**
     * These three values are used both as permission request codes and as sound types for
     * setAsSound. 50 is the request code for the write-settings screen.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFY= 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_FOR_SETTING_SOUNDS = 50;

    /**
     * Connection to AudioService. On connect it adopts the service, refreshes the controls,
     * resumes the blink for a paused player, reconciles the local and service playlists and runs
     * any pending auto-play, in that order.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. Everything below allows get() to
            // yield null and checks player before using it.
            ServiceBinder binder = (ServiceBinder)service;
            AudioService player = (AudioService)binder.serviceRef.get();
            Audio68161.this.audioService = player;
            serviceBound = true;

            // Runs before the reconciliation below, so it compares the service against the local
            // playlist as it was before any swap.
            updatePlaybackUi();

            // Only a paused service playing this playlist starts the blink; other states leave the
            // time label steady.
            if (player != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = player.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinkTask != null) {
                        titleBlinkTask.start();
                    }
                }
            }

            if (playlist != null) {
                if (player != null) {
                    Playlist oldPlaylist = playlist;
                    Playlist servicePlaylist = player.getPlaylist();
                    // Three cases follow. A service with no playlist or an empty one takes the
                    // local list. A service already holding the same playlist has its object
                    // adopted by this screen, so both share one current index and state. A service
                    // on a different playlist is left untouched.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Use the local playlist
                        player.setPlaylist(oldPlaylist);
                        player.startPosition = 0;
                        player.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the playlist from the service
                        playlist = servicePlaylist;
                        player.startPosition = 0;
                        player.setAutoPlay(false);
                        // The adapter is moved to the service's object too, so the rows show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Play requested audio
                    if (autoPlayTrackIndex >= 0) {
                        // A requested index takes precedence over the track-0 flag. Both are
                        // cleared after one play, so a later reconnect does not start playback
                        // again.
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            // The indicators read the stored modes, which take precedence over the fields of
            // whichever playlist was adopted above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // Only the flag is cleared; audioService still points at the old service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            AudioCacheService cache = (AudioCacheService)binder.serviceRef.get();
            cacheService = cache;
            cacheServiceBound = true;
            // The cache service receives its shared data file and this screen's own cache file
            // name before the first sync runs.
            cache.selectFile("audio_cache.dat");
            cache.prefetch("Audio68161_cache.dat");
            // A sync started earlier from refreshTrackList skipped the cache work because
            // cacheService was still null, so the sync runs again here with the service in place.
            syncCache();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            cacheServiceBound = false;
            Audio68161.this.pendingLoader = null;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * Adds the content ad below the list to the ads the base class reloads.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Formats a service position or duration for the time labels by delegating to TimeFormatter.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Brings the player controls in line with the service. When the service plays this playlist,
     * it sets the bar range to the track duration, fills the title and times, starts the
     * one-second refresh while playing and attaches the seek listener. Otherwise it resets
     * everything to the no-track state and redraws the list. The seek bar is looked up every time
     * because onStop clears the field.
     */
    private void updatePlaybackUi() {

        SeekBar progress = (SeekBar)findViewById(R.id.seekbar);
        this.seekBar = progress;

        if (progress != null) {
            AudioService player = this.audioService;
            if (player != null && isCurrentPlaylistPlaying()) {
                progress.setEnabled(true);

                // Duration and position are read only when the service has a track. Without one,
                // the bar stays enabled at 0 and the time labels keep their text.
                if (player.hasTrack()) {
                    // The bar uses the service's own position units, so progress values from a
                    // drag can be passed straight back to seekTo.
                    seekBar.setMax(player.getDuration());

                    String title = statusText;
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, or the title is null or the no-track text. An error message shown
                    // while the view stays cached therefore remains.
                    if (trackTitleView == null ||
                            title == null || title.equals(getString(R.string.no_track))) {
                        title = player.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int time = player.getPosition();
                    String timeText;
                    // -1 means no position is available, so both the bar and the label show zero.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeText = TimeFormatter.format(time);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    time = player.getDuration();
                    if (time != -1) {
                        timeText = TimeFormatter.format(time);
                    }
                    else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (player.isPlaying()) {
                        progress.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call. Only drags by the user
                // seek, and only when this playlist is the one playing. The label follows the drag
                // whenever a service exists, even if no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            AudioService player = Audio68161.this.audioService;
                            if (player != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    player.seekTo(progress);
                                }
                                String timeText = formatTime(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Update UI
                updatePlayPauseButtons(player.isPlaying());
            }
            else {
                // Disable seekbar
                progress.setEnabled(false);
                // This branch also covers a service bound to a different playlist, so that
                // playlist's playback appears here as no track.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save the result. The new playlist is handed over through the manager's static
     * current-playlist slot, not through the intent, so it is set before startService. The result
     * arrives later as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.brirotec.touba.Audio68161.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio68161_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio68161/playlist_35";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();

        Audio68161_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.
                putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68161_track_files).
                putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68161_track_titles).
                putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68161_track_descriptions).
                putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68161_track_types).
                putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio68161_playlist.json").
                putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Puts the refresh_progress view on the refresh item, or records the request until the
        // menu exists. PLAYLIST_EXPANDED or an expansion error removes it again through
        // startRefreshAnimation.
        stopRefreshAnimation();
    }

    /**
     * Publishes the current playlist through the same static slot and asks the manager to write it
     * to the json file. The PLAYLIST_SAVED broadcast that follows changes nothing here.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.brirotec.touba.Audio68161.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio68161_PlaylistManager.class);
        saveIntent.
                putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio68161_playlist.json");
        Audio68161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAge is sent as the manager's MAX_AGE_MILLISECS extra. onCreate passes 0 while track info
     * is showing or being fetched, and 24 * 60 * 60000 = 86,400,000 otherwise, which onRestart
     * also uses. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent =
                new Intent("com.brirotec.touba.Audio68161.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio68161_PlaylistManager.class);
        loadIntent.
                putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio68161_playlist.json").
                putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Ends the blink and forces the time label visible, whatever phase the blink stopped in. It
     * does nothing until the label has been looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinkTask != null && currentTimeView != null) {
            titleBlinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tints the shuffle button with the active color while shuffling and the inactive color
     * otherwise; the SEQUENTIAL and fallback branches also reset the icon. Callers pass
     * getShuffleMode() or a constant, and a null mode would throw NullPointerException at the
     * switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode value) {
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (value) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the active color with the repeat-one and repeat icons, and OFF
     * uses the inactive color. The setColorFilter call after the switch replaces any filter set
     * inside a case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode value) {
        ImageView repeatButton =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (value) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColor  = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(themeColor);
                    color = activeColor;
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if there is one.
     * Turning shuffle on reshuffles the local list. The service list is reshuffled only when its
     * order differs from the local one, so a service list already in the local order is left as it
     * is.
     */
    private void setShuffleMode(Playlist.ShuffleMode value, final String message) {
        // Update local playlist
        if (playlist != null) {
            Playlist currentPlaylist = playlist;
            Playlist localPlaylist = currentPlaylist;
            localPlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(value);

        // getShuffleMode reads the stored value first, so the choice outlasts this activity and
        // overrides the mode saved in any playlist.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor =
                    settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                // commit writes synchronously, so the next getShuffleMode call on this thread
                // already sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than by a change
     * to its playlist. The local playlist field and the REPEAT_MODE preference are updated too,
     * and the indicator and an optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode value, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.repeatMode = value;
        }

        updateRepeatIndicator(value);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor =
                    settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Selects trackIndex in the local playlist. If the adapter has an item at that index and a
     * service is known, it gives the service this playlist and sends the play action with the
     * index. Clearing trackTitleView makes the next updatePlaybackUi take the service's
     * now-playing text. Without a service nothing is sent, although the local index has already
     * moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item, not the playlist, decides whether playback is started.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent play = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            play.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
            startService(play);

            trackTitleView = null;
            // Reached when the service object is still known after onStop or a disconnect cleared
            // serviceBound. Binding again with the play intent brings onServiceConnected back to
            // refresh the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the lowercase event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen. It inflates the controls stub, wires the buttons, sets up the list,
     * restores saved state and reads the launching intent's auto-play index. It then either asks
     * the playlist manager to load an expandable playlist, or builds a fixed one from resources at
     * once. If the manager is already loading, it only recomputes expandability on a fresh start
     * and waits for the broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio68161_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's own root instead of giving the root a
            // new one.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Initialize UI
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not resize it, so it can skip a full
        // relayout on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was in progress before recreation, and then forces
        // a max age of 0 below.
        boolean shouldCheckUpdates = false;

        // Restore saved state
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones onSaveInstanceState writes.
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                shouldCheckUpdates = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Applied to the title view at once, so a status or error text shown before recreation
            // appears again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play request. A recreated instance skips it, so
        // recreation does not start the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The manager's loading flag picks the path. When it is not loading, this screen starts
        // the load or builds the playlist itself. When it is loading, the playlist arrives later
        // through PlaylistManagerReceiver.
        if (!Audio68161_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio68161_track_types, R.array.Audio68161_track_files);
            if (this.playlistExpandable) {
                refreshActionNeeded = true;
                long maxAge = 0;
                // Example: a fresh start without track info passes 86,400,000 ms, while a restored
                // instance that was showing or fetching track info passes 0.
                if (!this.showingTrackInfo && !shouldCheckUpdates) {
                    maxAge = 24 * 60 * 60000L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the four track resource
                // arrays, with the stored modes and this class's name as its id. refreshTrackList
                // then shows it straight away.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.key = "Audio68161/playlist_35";
                Playlist.PlaylistExpander resourceExpander = expander.
                        fromResources(this,
                                R.array.Audio68161_track_files,
                                R.array.Audio68161_track_titles,
                                R.array.Audio68161_track_descriptions,
                                R.array.Audio68161_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else {
            // On recreation during a load, the flags restored from the bundle are kept instead of
            // recomputed.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio68161_track_types, R.array.Audio68161_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // The menu does not exist yet at this point, so this only sets progressPending, and
            // onCreateOptionsMenu applies it later.
            if (Audio68161_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        }

        // Allow the user to control the playback volume using the hardware volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the colors are taken from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * The base class passes a text color for the controls background and a tint for icons and
     * labels. -1 for either value leaves that part to the theme.
     */
    @Override
    protected final void applyColors(int textColor, int tint) {

        if (textColor != -1) {
            controlsBackgroundColor = textColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        this.applyThemeColors(tint);
    }

    /**
     * Picks the active color, either the given one or, for -1, the toolbar theme's text color, and
     * derives the inactive color from the theme's secondary text color. It then tints the
     * controls. With -1 and no toolbar theme, activeColor keeps its earlier value and the inactive
     * color equals it. Shuffle and repeat start with the inactive tint until their update methods
     * tint them again.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Determine theme colors for widgets that don't support theme attributes
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }

        // Update colors for widgets that don't support styles
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // cancel(true) also interrupts the previous task. The task checks isCancelled between
        // items, and a cancelled task does not reach onPostExecute, so only the newest result
        // redraws the list.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // owner is set before execute, so doInBackground always has the activity to read from.
        syncTask.owner = this;
        syncTask.execute();
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time. It then
     * restores the saved scroll position, syncs the cache again and uses up any pending auto-play
     * request. Every change of the playlist object goes through here.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio68161);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        // Auto play a track
        if (playlist != null && audioService != null) {
            boolean samePlaylist = false;
            if (autoPlayTrackIndex >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track is started only while the service is stopped, or paused on a
                // different playlist, so audio already playing is not cut off. The request is
                // consumed either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else {
                // The track-0 request follows the same rule: it is honoured only for a stopped
                // service or one paused on another playlist, and it is cleared either way.
                if (autoPlayPending) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service's
     * list no longer matches, it is replaced only when it is the same playlist as newPlaylist. The
     * current index is then carried over, either from the service's list when it still points at
     * the playing item, or found in the new list by item and then by URI. The service's playback
     * state is copied into the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.sync();
                // Callers set the playlist field to newPlaylist just before calling, so this
                // compares the service's list with the new one.
                if (!currentPlaylist.matches(playlist)) {
                    // A service playing some other playlist keeps its own list, and returning here
                    // also skips setPlaylist.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service list's index is trusted only when it is set and its item is the
                    // same as the service's current item.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Looked up with indexOf first and then by URI, so an item rebuilt
                            // with the same URI is still found.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and is not applied, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state, so the rows show playing or paused
                // for the current item straight away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks the label up lazily and drops the text silently when the layout has none;
     * setTotalTimeText below works the same way.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved with
     * instance state.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes. It is separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences settings = getSharedPreferences("com.brirotec.touba.AudioActivity",
                Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Defaults to OFF when nothing is stored. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException. It returns null only when no preferences
     * object was returned.
     */
    private RepeatMode loadStoredRepeatMode() {
        SharedPreferences settings = getPrefs();
        RepeatMode value = null;
        if (settings != null) {
            String settingValue = settings.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            value = RepeatMode.valueOf(settingValue);
        }
        return value;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private ShuffleMode loadStoredShuffleMode() {
        SharedPreferences settings = getPrefs();
        ShuffleMode value = null;
        if (settings != null) {
            String settingValue = settings.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            value = ShuffleMode.valueOf(settingValue);
        }
        return value;
    }

    /**
     * Order of precedence: the stored preference, then the local playlist, then the service, then
     * OFF. The load method supplies a default whenever preferences exist, so the fallbacks apply
     * only when no preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode value = loadStoredRepeatMode();
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            }
            else if (audioService != null) {
                value = audioService.getRepeatMode();
            }
            else {
                value = RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Uses the same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode value = loadStoredShuffleMode();
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            }
            else if (audioService != null) {
                value = audioService.getShuffleMode();
            }
            else {
                value = ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to 0
     * if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), and also the playlist's
     * playback state and current index. It runs on pause and before a refresh, so the list returns
     * to the same place when the rebuilt playlist arrives.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // name() requires the playlist to carry a non-null playback state.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows pause only when the caller says the player is playing and the service plays this
     * playlist; in every other case play is shown. When both buttons exist, exactly one is
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Update play/pause buttons
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Managed dialogs. Id 2 is the track-info dialog built around trackInfoView, and id 3 is an
     * indeterminate progress dialog shown while metadata is fetched. Both are filled in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info, null);

                result =
                        new android.support.v7.app.AlertDialog.Builder(this).
                                setTitle(R.string.track_info_dialog_title).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // OK and cancel both clear the flag, so the value
                                                // saved with instance state shows a closed dialog.
                                                showingTrackInfo = false;
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog(3) builds a fresh one. When no task is running, the dialog is only
            // cancelled, not removed.
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Keeps or removes the share and refresh items according to their flags, remembers the refresh
     * item and applies a progress view that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Attaches the progress view that onCreate or an early expansion could not attach
            // because the item was missing.
            if (progressPending) {
                stopRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes. Any
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For id 2 it copies the stored track-info fields into the dialog. For id 3 it starts the
     * fetch that suits the pending item: shoutcast info for live streams, and tag reading from the
     * asset file or the stream otherwise. Each fetch ends by removing dialog 3 and, when info is
     * available, showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set; otherwise the view keeps its earlier
                // contents.
                if (this.showingTrackInfo) {
                    View infoView = trackInfoView;
                    if (infoView != null) {
                        TextView titleText =
                                (TextView) infoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title shows the track_has_no_title text instead.
                            String currentTitle =
                                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                            trackInfoTitle : getString(R.string.track_has_no_title);
                            titleText.setText(currentTitle);
                        }
                        View heading =
                                infoView.findViewById(R.id.artist_heading);
                        View split =
                                infoView.findViewById(R.id.artist_line);
                        TextView text =
                                (TextView) infoView.findViewById(R.id.artist_text);
                        // Every optional row below follows the same rule: a null or empty value
                        // hides the heading, the divider and the text, and any other value shows
                        // all three with the value.
                        String artist = trackInfoArtist;
                        if (artist == null || artist.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (split != null) {
                                split.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (split != null) {
                                split.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(artist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        heading =
                                infoView.findViewById(R.id.album_heading);
                        split =
                                infoView.findViewById(R.id.album_line);
                        text =
                                (TextView) infoView.findViewById(R.id.album_text);
                        String album = trackInfoAlbum;
                        if (album == null || album.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (split != null) {
                                split.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (split != null) {
                                split.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(album);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        heading =
                                infoView.findViewById(R.id.year_heading);
                        split =
                                infoView.findViewById(R.id.year_line);
                        text =
                                (TextView) infoView.findViewById(R.id.year_text);
                        String year = trackInfoYear;
                        if (year == null || year.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (split != null) {
                                split.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (split != null) {
                                split.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(year);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        heading =
                                infoView.findViewById(R.id.shoutcast_heading);
                        split =
                                infoView.findViewById(R.id.shoutcast_line);
                        text =
                                (TextView) infoView.findViewById(R.id.shoutcast_text);
                        String shoutcast = trackInfoShoutcast;
                        if (shoutcast == null || shoutcast.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (split != null) {
                                split.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (split != null) {
                                split.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(shoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        heading =
                                infoView.findViewById(R.id.description_heading);
                        split =
                                infoView.findViewById(R.id.description_line);
                        text =
                                (TextView) infoView.findViewById(R.id.description_text);
                        String description = trackInfoDescription;
                        if (description == null || description.length() <= 0) {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (split != null) {
                                split.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (split != null) {
                                split.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(description);
                                text.setVisibility(View.VISIBLE);

                                // The scroll is posted so that it runs after the description has
                                // been laid out, because ScrollView clamps scrollTo to content
                                // that has already been measured.
                                final ScrollView scrollView =
                                        (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                // Held in a final local so the callbacks below can still use it after
                // pendingTrackInfoItem has been cleared.
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose URL is null or equal to the last failed one gets
                        // empty info straight away instead of another fetch.
                        if (!isNewUrl(item.uri)) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        else {
                            this.pendingTrackInfoItem = item;
                            MetadataFetchTask.Listener callback =
                                    new MetadataFetchTask.Listener()
                            {

                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only -3 and -1 record the url; any other failure is asked again.
                                    if (errorCode != -3 && errorCode != -1)
                                        return;
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Remember the failing URL so it is not fetched again
                                                lastFailedUrl = item.uri;
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };

                            // Stored so that cancelling the progress dialog or onDestroy can stop
                            // it.
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                    else {
                        this.pendingTrackInfoItem = item;

                        // Shared by the asset and stream tasks. The task fields are cleared at
                        // once, while dialog and field changes are posted to mainHandler. An empty
                        // title from the tags falls back to the item's own title.
                        TrackInfoTask.Listener callback =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        if (mainHandler != null) {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    trackInfoTitle =
                                                            title != null && title.length() > 0
                                                                    ? title : item.title;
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

                        // Assets are opened from the app package, inside the playlist's folder
                        // when one is set. Other items are read by URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                String trackFile = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is prefixed: folder "audio" and url "a.mp3"
                                // give "audio/a.mp3". A playlist not yet loaded gives no folder.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    trackFile = audioFolder + "/" + trackFile;
                                }
                                // openFd throws IOException both for a missing asset and for one
                                // stored compressed, and either case ends in the catch below.
                                AssetFileDescriptor afd =
                                        this.getAssets().openFd(trackFile);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The URL is remembered, the progress dialog is removed and the
                                // item's own title and description are shown.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Remember the failing URL so it is not fetched again
                                            String url = item.uri;
                                            lastFailedUrl = url;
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
                            // Items that are not assets are read by URI.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item, the progress dialog is removed through a post, after
                    // this preparation has returned.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null URL or for the last failed URL. Any other URL counts as new, including one
     * that failed earlier but not most recently.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastFailedUrl);
    }

    /**
     * Turns shoutcast data into the dialog fields. The current song goes after a blank line in the
     * title, and the shoutcast row lists status, listener counts, peak, maximum and bitrate, one
     * per line. Example: title Radio and song Tune give "Radio", a blank line, then "Tune". Info
     * equal by reference to ShoutcastInfo.empty() gives the item title alone. Artist, album and
     * year are cleared.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastDescription = "";
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // getSongTitle must not return null, because its length is read directly.
                        String streamTitle = shoutcastInfo.getSongTitle();
                        String title =
                                streamTitle.length() > 0
                                        ? item.title + nl + nl + streamTitle : item.title;
                        trackInfoTitle = title;
                        // A status of 0 reads as offline and any other value as online.
                        shoutcastDescription =
                                (shoutcastInfo.status != 0
                                        ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                        nl +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                        nl +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                        nl +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                        nl +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastDescription;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Handles the options menu. The shuffle items return false even after the mode is applied, so
     * the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text uses the service's now-playing text plus the URI of a remote item.
            // Without a track it describes the playlist's current item, and if both give nothing
            // it names the station for the trackIndex field.
            case R.id.share:
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem =
                            audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            StationNames.getName(this, trackIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                handled = true;
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved first, so it can be restored when the expanded playlist
            // arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                handled = true;
                getEventName();
                getString(R.string.Audio68161_activity_title);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices are applied only when a playlist exists; otherwise they go on to the
            // base class.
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
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item as its title followed, in parentheses, by whichever of artist, album and
     * year are present, separated by commas, then the URI for remote items, all wrapped in
     * listening_to. Example: title Song, artist A and album B give "Song (A, B)". An item without
     * a title falls back to its URI, and a null item gives an empty track.
     */
    private String getNowPlayingText(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;

                        if (hasAlbum || hasYear) {
                            if (hasAlbum) {
                                title = title + ", " + album;
                            }
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                track += title;
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    track += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Saves everything that onCreate restores. The info dialog's scroll offset is read from its
     * view only while the dialog is showing; otherwise no offset is written and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save current state
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            View infoView = trackInfoView;
            if (infoView != null) {
                View scrollView =
                        infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service with a START action and player type 0 unless it is bound or
     * binding, and binds the cache service. It then registers the three receivers that are not
     * registered and refreshes the controls. That refresh uses whatever audioService is known from
     * before, ahead of the new connection.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Local broadcasts stay within this app's process, so these receivers only see what the
        // services send through LocalBroadcastManager.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio68161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio68161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio68161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio68161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio68161.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * After the screen was stopped, an expandable playlist is refreshed according to the manager's
     * stored status. EXPANDED starts a new expansion and SAVED starts a load with a one-day max
     * age; any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio68161_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60000L);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its play state. Many
     * UI updates driven by the service are skipped when this is false.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean value = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            value = playlist.isSamePlaylist(servicePlaylist);
        }

        return value;
    }

    /**
     * Checks on disk for a cache entry's file, using the cache service's path. It is false without
     * a cache service or for a null or empty name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs off the main thread and walks the owner's playlist. It repairs cache entries whose
     * downloaded flag disagrees with the files on disk, starts downloads for queued entries, and
     * moves the playing or paused status to the item the service is actually on. It returns
     * whether any entry changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio68161 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updated = false;

            if (owner.playlist != null && owner.cacheService != null) {

                // The cache counts as present only when CacheSettings reports it enabled;
                // otherwise every downloaded entry is treated as missing its file.
                boolean externalStorageMounted = CacheSettings.isCacheEnabled();
                boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean sameAsPlaylist =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so that no
                    // entry counts as current.
                    AudioItem currentItem =
                            sameAsPlaylist ?
                                    owner.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (owner.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem =
                                        owner.cacheService.getItem(url);
                                // Two repairs are made. An entry flagged downloaded whose file is
                                // gone loses the flag. An entry in DOWNLOADED state without the
                                // flag gets the flag if the file exists, or is reset to NONE if it
                                // does not.
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            externalStorageMounted &&
                                                    owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            externalStorageMounted &&
                                                    owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading only when auto-download is on
                                // and the item is a downloadable non-stream. PLAYING or STREAMING
                                // entries that are not the service's current item are set to
                                // STOPPED.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    if (!sameAsPlaylist || !sameItem) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused, even without an existing cache entry.
                            // A stopped service leaves its status alone.
                            if (sameAsPlaylist && sameItem) {
                                boolean playing = owner.audioService.isPlaying();
                                if (playing) {
                                    boolean streaming = owner.audioService.isStreaming();
                                    CacheSyncTask.this.owner.cacheService.setStatus(url, streaming ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else {
                                    boolean paused = owner.audioService.isPaused();
                                    if (paused) {
                                        CacheSyncTask.this.owner.cacheService.setStatus(url,
                                                CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {  // There is no playback service
                    // Without a playback service only the two file repairs run. continue skips
                    // setting the updated flag for entries that needed no change.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem =
                                        owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            externalStorageMounted &&
                                                    owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(url, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            externalStorageMounted &&
                                                    owner.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        owner.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null){
                AudioCacheService service = owner.cacheService;
            }

            return updated;
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the main thread and redraws the whole list only when an entry changed.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled()) {
                if (updated && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Removes the progress view from the refresh item, so the item shows its normal icon, and
     * drops any pending request.
     */
    private void startRefreshAnimation() {
        MenuItem refresh = this.refreshMenuItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refresh, null);
        }
        progressPending = false;
    }

    /**
     * Puts the refresh_progress layout on the refresh item. If the menu item does not exist yet,
     * it only sets progressPending for onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        MenuItem refresh = this.refreshMenuItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refresh, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * The list position is saved on every pause, so restoreListPosition sees the latest place.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Undoes what onStart set up. It saves an expandable playlist unless a save is already
     * running, cancels the cache sync, unbinds both services, unregisters the receivers, drops the
     * title and seek bar references and removes any refresh progress view. audioService itself is
     * kept.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio68161_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        startRefreshAnimation();
    }

    /**
     * Cancels any running metadata fetch, forgets the pending item and drops the service reference
     * before the base class finishes.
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
     * Builds a row's long-press menu. The group id encodes the action and the item id carries the
     * track index, and onContextItemSelected reads both back. Cache actions appear only for
     * downloadable non-stream items while a cache service is bound. Pause and stop appear only for
     * the track the service is on in this playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);

                // The sound and share entries further down are added whether or not the item was
                // found.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                    // Cache entries follow the item's copy: play or delete it, cancel it while it
                    // downloads, otherwise stream or download it.
                    if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        CacheItem cacheItem = cacheService.getItem(item.uri);
                        if (cacheItem.downloaded) {
                            menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                        } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_stream);
                            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                        } else {
                            menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_stream);
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                        // Pause is offered only while playing, and stop for the current track in
                        // any state.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            if (audioService.isPlaying()) {
                                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                            }
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind is offered for every item that gets cache actions, current or
                        // not.
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Allow the user to set the selected audio as a ringtone
                if (this.ringtoneMenuEnabled && hasPhoneService()) {
                    // Offered only when hasPhoneService reports a phone, which matches the check
                    // startSetRingtone makes again.
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                // Allow the user to set the selected audio as a notification sound
                if (this.notificationMenuEnabled) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                // Allow the user to set the selected audio as a alarm sound
                if (this.alarmMenuEnabled) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Allow the user to share the selected audio to another app
                if (this.shareMenuEnabled) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Base-class hooks supplying the activity class list, the title, the ad decision and the
     * content layout.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio68161_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * The layout must provide the ids that onCreate and the update methods look up, recycler
     * included.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only in the MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * Dismissing by back or by an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(
                message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Assumes a phone when the telephony service is unavailable; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasService;
    }

    /**
     * Back from the write-settings screen, the pending sound request continues through setAsSound
     * if the permission is now granted, and is dropped otherwise. The result code is not used,
     * since canWriteSettings is checked directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_FOR_SETTING_SOUNDS:
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingPermissionTrackIndex != -1) {
                        this.setAsSound(this.pendingPermissionType, this.pendingPermissionTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no runtime grant for writing settings, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Stores the request, then asks the user to confirm before opening the system write-settings
     * page for this package. The answer comes back through onActivityResult with code 50.
     * Declining or cancelling drops the request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open settings to allow the user to give us write settings permissions
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.brirotec.touba"));
                                Audio68161.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_SETTING_SOUNDS);
                                break;

                            // The negative button falls through to the default branch, which
                            // clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // do nothing
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Second stage of setting a sound. With storage permission it starts the ringtone service for
     * the given type at once and clears the pending request. Without it, it requests permission,
     * first explaining why when the system asks for a rationale. The sound type is used as the
     * request code, so onRequestPermissionsResult knows which sound to set.
     */
    private void setAsSound(final int type, final int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the reason we need the permission and then request
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionType when
                                        // the button is pressed, so it still holds the type stored
                                        // when the dialog opened.
                                        ActivityCompat.requestPermissions(Audio68161.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio68161.this.pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // do nothing
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                        });
            }
            else {
                // We can request the permission.
                ActivityCompat.requestPermissions(Audio68161.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Types other than 1, 2 and 3 start nothing, but the pending request is still cleared.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFY:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Checks conditions before handing off to SetRingtoneService: external storage must be
     * mounted, the playlist and item must exist, the item must not be a live stream, and a
     * ringtone needs a phone. Each failure shows its own toast. The service reports its result
     * back by broadcast to SetRingtoneReceiver.
     */
    private void startSetRingtone(final int trackIndex, final int type) {
        if (isStorageMounted()) {
            AudioItem item = null;
            Playlist list = this.playlist;
            if (list != null) {
                if (list.isValidIndex(trackIndex)) {
                    item = list.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                    new Intent(Audio68161.this,
                                            SetRingtoneService.class);
                            intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", list.folder);
                            intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On a grant, each sound request code continues with the stored track index. The pending
     * fields are cleared afterwards on every path, including denial and codes handled by the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFY:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrackIndex = -1;
    }

    /**
     * A row tap plays that track, and negative indices are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getString(R.string.Audio68161_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    // Show a message, reusing a single toast
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The one toast is created once; setText and show on it replace the visible message
            // instead of queuing another toast behind it.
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
     * Routes the control buttons. Play sends the play action for the playlist's current index, or
     * 0 without a playlist. Prev and next go to the service only when it plays this playlist;
     * otherwise they just move the local selection and redraw the list. Shuffle toggles, and
     * repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service receives this screen's playlist before play, so pressing play
                    // switches the service to it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent play = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    play.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                    startService(play);

                    getEventName();
                    getString(R.string.Audio68161_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pause =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stop =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prev =
                            new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prev);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent next =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Decodes selections from onCreateItemContextMenu: the item id is the track index and the
     * group id is the action. Sound items check write-settings permission first and then go to
     * setAsSound. Cache groups 11 to 19 act on the item's URI through the bound cache service, or
     * through an intent to AudioCacheService when none is bound. Unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: { // Set ringtone
                    if (this.ringtoneMenuEnabled) {
                        // Write-settings permission is checked here; storage permission is checked
                        // afterwards inside setAsSound.
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case 2: { // Set notification sound
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFY, trackIndex);
                        }
                        else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFY, trackIndex);
                        }
                    }
                    break;
                }
                case 3: { // Set alarm sound
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, trackIndex);
                        }
                        else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, trackIndex);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    if (this.shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem songItem = playlist.getItem(trackIndex);
                            if (songItem != null) {

                                String sharedText = getNowPlayingText(songItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                            StationNames.getName(this, this.trackIndex));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
                }
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                {
                    switch (groupId) {
                        // Builds a play intent for this track and playlist and wraps it in a
                        // PendingIntent. That intent goes to the cache download as its autoplay
                        // intent, directly or through a DOWNLOAD intent. A load intent for the
                        // playlist json goes along inside it. Request codes from
                        // IdGenerator.next() keep the two PendingIntents apart, since ones
                        // differing only in extras would be matched as the same.
                        case 11: // Play And Download
                            boolean started = false;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    int requestCode = IdGenerator.next();
                                    Playlist queuePlaylist = playlist;
                                    String title = audioItem.title;

                                    Intent playService =
                                            new Intent("com.brirotec.touba.audio.action.PLAY",
                                                    null,
                                                    Audio68161.this,
                                                    AudioService.class);
                                    playService.
                                            putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex).
                                            putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                                    if (queuePlaylist != null) {
                                        playService.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", queuePlaylist.id);
                                    }
                                    playService.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio68161_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playService.putExtra("com.brirotec.touba.extra.TITLE", title);
                                    }

                                    Intent loadIntent =
                                            Audio68161_PlaylistManager.createLoadIntent(Audio68161.this,
                                                    "Audio68161_playlist.json");
                                    PendingIntent pendingPlaylistIntent =
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                                    playService.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                            pendingPlaylistIntent);

                                    PendingIntent pendingAutoplayIntent =
                                            PendingIntent.getService(this, requestCode, playService, 0);

                                    if (pendingAutoplayIntent != null)
                                    {
                                        if(cacheService != null)
                                        {
                                            cacheService.download(audioItem.uri, false, true, pendingAutoplayIntent);
                                            started = true;
                                        }
                                        else {
                                            Intent downloadService =
                                                    new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            this.getApplicationContext(),
                                                            AudioCacheService.class);
                                            downloadService.putExtra("com.brirotec.touba.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadService.
                                                    putExtra("com.brirotec.touba.extra.AUTOPLAY", true).
                                                    putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);

                                            startService(downloadService);

                                            started = true;
                                        }
                                    }
                                    if (pendingAutoplayIntent == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }

                                    if (started) {
                                        getEventName();
                                        getString(R.string.Audio68161_activity_title);
                                    }
                                }
                            }
                            break;
                        case 12: // Download only
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audioItem.uri);
                                    }
                                    else {
                                        Intent downloadService =
                                                new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        this.getApplicationContext(),
                                                        AudioCacheService.class);
                                        downloadService.putExtra("com.brirotec.touba.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadService.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);

                                        startService(downloadService);
                                    }
                                }
                            }
                            break;
                        // Unlike downloading, deletion does not check whether the item is
                        // downloadable or a stream.
                        case 19: // Delete download
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    if (cacheService != null)
                                    {
                                        cacheService.deleteCachedFile(audioItem.uri);
                                    }
                                    else {
                                        Intent deleteService =
                                                new Intent("com.brirotec.touba.AudioCache.action.DELETE",
                                                        null,
                                                        this.getApplicationContext(),
                                                        AudioCacheService.class);
                                        deleteService.putExtra("com.brirotec.touba.extra.FROM_URI",
                                                audioItem.uri);

                                        startService(deleteService);
                                    }
                                }
                            }
                            break;
                        // Cancelling needs a bound cache service; unlike download and delete,
                        // there is no intent fallback.
                        case 13: // Cancel download
                            if (playlist != null && cacheService != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15: {// Play audio item
                            playTrack(trackIndex);
                            getEventName();
                            getString(R.string.Audio68161_activity_title);
                            break;
                        }
                        // Pause and stop act only on the track the service is currently on in this
                        // playlist; other rows do nothing.
                        case 16:  // Pause
                            if (audioService != null && playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    Intent pause =
                                            new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                    startService(pause);
                                }
                            }
                            break;
                        case 17: // Stop
                            if (audioService != null && playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    Intent stop =
                                            new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                                    startService(stop);
                                }
                            }
                            break;
                        // Rewinds the track. If it is the playing track the service seeks to 0;
                        // either way the cache's stored progress for the track's URI is reset when
                        // a cache service exists. Any of these changes redraws the list.
                        case 18: // Reset playback
                            if (audioService != null && playlist != null) {
                                boolean updated = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                    }
                                    updated = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                    updated = true;
                                }

                                if (updated) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                    }
                    break;

                }
                // Stores the item and shows the progress dialog, and onPrepareDialog then starts
                // the fetch.
                case 6: { // Show track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every group handled above returns true, even when nothing could be done, for example
            // without a playlist.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Turns the ringtone service's result broadcasts into toasts that name the sound type. A
     * missing type extra is treated as a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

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
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the screen's
     * list, keeps the stored repeat and shuffle modes, is synced into the service and shown. A
     * failed load starts an expansion, and an expansion error removes the refresh progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirotec.touba.Audio68161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before it is replaced. The service is updated
                // only when it exists and either has no playlist or holds the same one this screen
                // had.
                boolean updatePlaylist = true;

                AudioService player = Audio68161.this.audioService;
                if (player == null ||
                        (player.getPlaylist() != null && !player.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio68161_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Ensure repeat and shuffle remain the same since they are not saved in the playlist data
                    Audio68161.this.playlist.repeatMode = currentRepeatMode;
                    Audio68161.this.playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(Audio68161.this.playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again at once. The expanded branch does not do
                    // this, because the expansion was asked to save after expanding.
                    savePlaylist();

                    if (updatePlaylist) {
                        Audio68161.this.audioService.setPlaylist(Audio68161.this.playlist);
                        Audio68161.this.audioService.startPosition = 0;
                    }

                    // Notify UI components
                    updatePlaybackUi();

                    AudioService currentPlayer = Audio68161.this.audioService;
                    if (currentPlayer != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = currentPlayer.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinkTask != null) {
                                titleBlinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.brirotec.touba.Audio68161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced no playlist falls back to rebuilding it from the resources.
                expandPlaylist();
            }
            else if ("com.brirotec.touba.Audio68161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist = true;

                AudioService player = Audio68161.this.audioService;
                if (player == null ||
                        (player.getPlaylist() != null && !player.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio68161_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Ensure repeat and shuffle remain the same since they are not saved in the playlist data
                    Audio68161.this.playlist.repeatMode = currentRepeatMode;
                    Audio68161.this.playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(Audio68161.this.playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlaylist) {
                        Audio68161.this.audioService.setPlaylist(Audio68161.this.playlist);
                        Audio68161.this.audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the progress view is removed in this
                // branch in every case.
                startRefreshAnimation();
            }
            else if ("com.brirotec.touba.Audio68161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brirotec.touba.Audio68161.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, and only ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies the playback service's broadcasts into the controls, but only while the service plays
     * this screen's playlist; broadcasts about another playlist are dropped at the start.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // Preparing shows the pause button and resets the time. Paused starts the blink.
            // Playing does a full refresh, which restarts the progress loop. Stopped resets the
            // controls and blanks the title. Every state then redraws the list so the rows show
            // the new state.
            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw, as does a name that is not a
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                RecyclerView.Adapter adapter;
                switch (state) {
                    case Preparing:
                        AudioService player = Audio68161.this.audioService;
                        if (player != null) {
                            setTrackTitle(player.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        BlinkTimer timer = titleBlinkTask;
                        if (timer != null) {
                            timer.start();
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the one-second progress loop, which stopped
                        // itself while the player was not playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player blanks the title, unless the title already shows the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Update list
                adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts set the bar and label directly from the extra, without
                // asking the service.
                SeekBar progress = Audio68161.this.seekBar;
                if (progress != null) {
                    int time = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    progress.setProgress(time);
                    String timeText = formatTime(time);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    // Blank out the title if the player is currently stopped so we don't
                    // confuse the user when they don't have something selected to play.
                    AudioService player =
                            Audio68161.this.audioService;
                    if (player != null && player.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // The error text replaces the title. Because statusText then differs from
                // no_track, it stays through later updatePlaybackUi calls while the title view is
                // cached.
                String title = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
