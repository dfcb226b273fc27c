/*
 * Runs one audio playlist screen: it lists tracks in a RecyclerView, drives playback through a
 * bound AudioService and manages downloads through a bound AudioCacheService. The playlist is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio67536_PlaylistManager, whose replies arrive as local broadcasts in PlaylistManagerReceiver.
 * Both services are bound in onStart and unbound in onStop, and three receivers are registered and
 * unregistered in the same pair; until a binding connects, audioService is null and most controls
 * do nothing. AudioServiceReceiver, a one-second progressRunnable and refreshControls keep the
 * title, seek bar, times and play/pause buttons current, but only while isPlayingThisPlaylist
 * holds. Shuffle and repeat modes persist in SharedPreferences, and CacheSyncTask lines cache
 * entries up with files on disk and with the player's current item.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio67536 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Station id passed to StationNames.getName to build the "listening to" share text when an
     * item gives no text of its own; it starts at -1.
     */
    int sourceId = -1;
    /**
     * The trackInfo strings hold what the track info dialog (id 2) shows; onPrepareDialog hides
     * each row whose string is null or empty, and all of them are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up;
     * onPrepareDialog(3) reads it to choose a fetch, and it is cleared when results arrive or the
     * dialog is cancelled. A non-null value restored in onCreate makes the playlist load use a
     * maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch that is currently running, if any; the progress dialog's cancel listener and onDestroy
     * cancel it, and the result callbacks set it back to null.
     */
    TrackInfoTask trackInfoTask;
    // Incoming broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receiver for the result of SetRingtoneService; it is created in onStart and released in
     * onStop, like the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True while the track info dialog is meant to be open; its OK and cancel handlers clear it,
     * it survives recreation, and when set during onCreate it forces a playlist load with maximum
     * age 0.
     */
    boolean showingTrackInfo;

    // Audio service
    private AudioService audioService;
    /**
     * serviceBound is set once onServiceConnected runs, while serviceBindRequested is set as soon
     * as bindService is called, so onStart does not bind a second time while a connection is still
     * pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Last text given to setTrackTitle, even when the title view is missing; the Stopped handling
     * compares it with the no_track string to decide whether to blank the title, and it is saved
     * as "StatusText".
     */
    private String statusText;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a sound
     * request across the permission dialogs and activity results; -1 in either means nothing is
     * pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Placeholder icon colors; applyColorTheme, called at the end of onCreate and from
     * applyColors, replaces both.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads may be shown.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Toolbar color from applyColors, also painted onto the music controls bar.
     */
    private int backgroundColor;
    private Playlist playlist;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * True between the cache service's onServiceConnected and onStop's unbind; it keeps onStart
     * from binding the cache service twice.
     */
    private boolean cacheBound;
    /**
     * Root of the track info layout, inflated once in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * URI of the last live stream whose metadata fetch failed with code -3 or -1; isNewBadHtml
     * compares against it so the same stream is not fetched again, and it is saved as
     * "LastBad7Html". It is volatile because the metadata listener may write it from another
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides between loading and building in onCreate, saving in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * starts the animation once the item is there, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Refresh item of the options menu, or null when the item was removed or the menu is not built
     * yet; the refresh animations act on it.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * shareEnabled gates the Share entry of the item context menu, and showShareAction decides
     * whether the toolbar share item is shown or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private AudioCacheService audioCacheService;
    private PlaybackTimer playbackTask;
    /**
     * Which visibility the next blink tick applies to the current time view; flipped on every
     * tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Handler built with the activity, so it posts to the main looper; track info callbacks use it
     * to run dialog work on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Set true when the activity is retained across a configuration change and reset to false in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is found.
     */
    private int displayRotation = -1;
    /**
     * Scroll offset of the track info dialog, saved from the live view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; set to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    // Configuration
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * autoPlayPending asks for track 0 and autoPlayTrack for a given track once both the playlist
     * and the service are available; whichever of onServiceConnected and setupPlaylistAdapter gets
     * there first consumes them, and autoPlayTrack wins when both are set.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: syncCache cancels the running task before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceRef.get() can give null, so every later step checks audioService before using
            // it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handoff, so the controls first show whatever the service
            // already has.
            refreshControls();
            if (audioService != null)
            {
                // Check if we're connecting after the user paused (just resume the blinking time)
                if (Audio67536.this.isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (timeBlinkTask != null)
                    {
                        timeBlinkTask.start();
                    }
                }
            }

            // Give the service our playlist, unless it's already playing
            if ((Audio67536.this.playlist != null) && audioService != null)
            {
                // When the service already plays a non-empty playlist that matches ours, the
                // activity switches to the service's instance so both share one current index and
                // order; a different playlist is left alone and the activity keeps its own.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
                {
                    // The audioService is already playing a playlist, so use that ...
                    if (Audio67536.this.playlist.isSamePlaylist(
                            audioServicePlaylist))
                    {
                        // ... as long as the new one matches
                        Audio67536.this.playlist = audioServicePlaylist;
                        // Playback should start from the beginning of a track and must not start
                        // by itself just because we connected.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(
                                    audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // Player was not playing anything, so just give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Check if we need to start playing a particular track
                if (Audio67536.this.autoPlayTrack >= 0)
                {
                    Audio67536.this.playTrack(
                            Audio67536.this.autoPlayTrack);
                    Audio67536.this.autoPlayTrack = -1;  // Do this one time only
                    Audio67536.this.autoPlayPending = false;  // Only honor one or the other
                }
                else if (Audio67536.this.autoPlayPending)
                {
                    // Make sure we start playing at the beginning
                    Audio67536.this.playTrack(
                            0);
                    Audio67536.this.autoPlayPending = false;  // Do this one time only
                }
            }

            // Read up on our playlist settings
            updateShuffleIndicator(
                    getShuffleMode());
            updateRepeatIndicator(
                    getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service; once connected it gives the service its cache file names and
     * starts a cache sync, which needs the bound service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // As with the player, serviceRef.get() supplies the service instance that this class
            // then calls directly.
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Give the cache service our cache files
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio67536_cache.dat");
            // The sync compares every playlist item with its cache entry, so it only runs once the
            // cache service is available.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // playbackTask is cleared along with the binding flag.
            playbackTask = null;
        }
    };

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if the audio service is free for, or already playing, our playlist
                boolean serviceUsesOurPlaylist = false;
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist == null) || audioServicePlaylist.isSamePlaylist(
                            playlist))
                    {
                        serviceUsesOurPlaylist = true;
                    }
                }

                // Apply our repeat and shuffle settings to the loaded playlist
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio67536_PlaylistManager.getCurrentPlaylist();

                // If the load succeeded ...
                if (newPlaylist != null)
                {
                    // ... use it and set up the list adapter
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Also inform the audio service
                    syncServicePlaylist(playlist);

                    // Set up the playlist display
                    setupPlaylistAdapter();

                    // Update our display from the latest reading of shuffle and repeat
                    updateShuffleIndicator(
                            getShuffleMode());
                    updateRepeatIndicator(
                            getRepeatMode());

                    // Save our playlist
                    savePlaylist();

                    // When the service was idle or already on our playlist, it is pointed at the
                    // new instance from the start of the track.
                    if (serviceUsesOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update our controls
                    refreshControls();

                    // And begin blinking the time if paused
                    if (audioService != null)
                    {
                        if (Audio67536.this.isPlayingThisPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (timeBlinkTask != null)
                            {
                                timeBlinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Still need a playlist, so expand one ...
                expandPlaylist();
            }
            else if ("com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if the audio service is free for, or already playing, our playlist
                boolean serviceUsesOurPlaylist = false;
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist == null) || audioServicePlaylist.isSamePlaylist(
                            playlist))
                    {
                        serviceUsesOurPlaylist = true;
                    }
                }

                // Apply our repeat and shuffle settings to the loaded playlist
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio67536_PlaylistManager.getCurrentPlaylist();

                // If the expansion created anything ...
                if (newPlaylist != null)
                {
                    // ... use it and set up the list adapter
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Also inform the audio service
                    syncServicePlaylist(playlist);

                    // Set up the playlist display
                    setupPlaylistAdapter();

                    updateShuffleIndicator(
                            getShuffleMode());
                    updateRepeatIndicator(
                            getRepeatMode());

                    if (serviceUsesOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the animation whether or not the expansion produced a playlist.
                stopRefreshAnimation();
            }
            else if ("com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.brirotec.touba.Audio67536.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
                // any other string; only ERROR_EXPANDING needs a reaction here.
                String status = intent.getStringExtra(
                        "com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(
                            status);
                    switch (playlistStatus)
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
    }

    /**
     * Turns the SetRingtoneService result into a toast that names the sound type; a missing type
     * extra counts as a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // getSoundTypeName throws for any type other than ringtone, notification or alarm,
                // so the service must send one of those.
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            }
            else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action))
            {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    /**
     * Applies player broadcasts (state, position, now-playing text, errors) to the controls and
     * list, but drops every one of them while the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Don't allow updates to the UI unless we're playing our playlist
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold the name of a PlaybackState constant for valueOf to
                // succeed.
                String stateString = intent.getStringExtra(
                        "com.brirotec.touba.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.brirotec.touba.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        stateString);
                switch (state)
                {
                    // Preparing shows the new title and the pause button straight away and rewinds
                    // the seek bar and time to 0:00 before any position broadcast arrives.
                    case Preparing:
                        // Update the display right away
                        if (audioService != null)
                        {
                            Audio67536.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio67536.this.updatePlayPauseButtons(
                                true);
                        Audio67536.this.resetTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(
                                    0);
                        }
                        Audio67536.this.setTimeCurrent(
                                "0:00");
                        break;
                    // Stopped rewinds the seek bar, shows the play button and ends any blinking.
                    case Stopped:
                        Audio67536.this.resetSeekBar();
                        Audio67536.this.updatePlayPauseButtons(
                                false);
                        Audio67536.this.resetTimeBlink();

                        // Clear the title only if it isn't the "no track" message
                        if ((Audio67536.this.statusText != null) && !Audio67536.this.statusText.equals(
                                Audio67536.this.getString(
                                        R.string.no_track)))
                        {
                            Audio67536.this.setTrackTitle(
                                    "");
                        }
                        break;
                    // refreshControls reads the position and duration from the service and
                    // schedules progressRunnable while playing.
                    case Playing:
                        // Read the current position as set by the service
                        Audio67536.this.refreshControls();
                        Audio67536.this.updatePlayPauseButtons(
                                true);
                        Audio67536.this.resetTimeBlink();
                        break;
                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        Audio67536.this.updatePlayPauseButtons(
                                false);
                        if (timeBlinkTask != null)
                        {
                            timeBlinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // Refresh whichever item is (still) highlighted
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the position on the seekbar
                if (seekBar != null)
                {
                    // Position arrives in the same units as the seek bar's maximum, which
                    // refreshControls sets from the service's duration.
                    int seekPosition = intent.getIntExtra(
                            "com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(
                            seekPosition);
                    Audio67536.this.setTimeCurrent(
                            TimeFormatter.format(
                                    seekPosition));
                }
            }
            else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the title displayed so the user knows what's playing
                String title = intent.getStringExtra(
                        "com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0))
                {
                    title = Audio67536.this.getString(
                            R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    // Clear the title only if it isn't the "no track" message
                    if ((Audio67536.this.statusText != null) && !Audio67536.this.statusText.equals(
                            Audio67536.this.getString(
                                    R.string.no_track)))
                    {
                        title = "";
                    }
                }
                Audio67536.this.setTrackTitle(
                        title);
            }
            else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(
                    action))
            {
                // Nothing to do
            }
            else if ("com.brirotec.touba.broadcast.ERROR".equals(action))
            {
                // Show errors in the title
                String message = intent.getStringExtra(
                        "com.brirotec.touba.extra.ERROR_MESSAGE");
                // Errors are shown in the title line, which also records them in statusText.
                if (message != null)
                {
                    Audio67536.this.setTrackTitle(
                            message);
                }
            }
        }
    }

    /**
     * Takes no action on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Blinks the current time while paused: each tick applies timeBlinkVisible and then flips it,
     * so the view alternates between visible and invisible; resetTimeBlink stops the timer and
     * leaves the view visible.
     */
    private BlinkTimer timeBlinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Decided by the shared static gate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isAllowed(
                this, "none");
    }

    /**
     * Uses the audio_main layout, which holds the music controls stub and the recycler.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(
                R.layout.audio_main);
    }

    /**
     * Besides the base reload, the content ad is loaded again into contentAdLayout.
     */
    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * A toolbarColor of -1 leaves the background alone; the accent is always passed on, and
     * applyColorTheme treats -1 as "use the toolbar theme's text color".
     */
    @Override
    protected final void applyColors(int toolbarColor, int accentColor)
    {
        if (toolbarColor != -1)
        {
            backgroundColor = toolbarColor;

            // Extend the color change to the music controls
            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(
                        backgroundColor);
            }
        }
        applyColorTheme(accentColor);
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored; any other click
     * plays that track.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        // User clicked this track, so start playing it.
        playTrack(position);
        String prefix = getEventPrefix();
        String activityTitle = getString(R.string.Audio67536_activity_title);
    }

    /**
     * Builds an item's menu where the group id names the action and the item id carries the track
     * position, which onContextItemSelected decodes; groups 11 to 19 cover cache and playback
     * actions, 1 to 4 sound and share, 6 track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Make sure there's a selected track to show the context menu for
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selectedItem = playlist.getItem(
                    position);
            if (selectedItem != null)
            {
                menu.setHeaderTitle(
                        selectedItem.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (audioCacheService != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                {
                    CacheItem cacheItem = audioCacheService.getItem(selectedItem.uri);
                    if (cacheItem.downloaded)
                    {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                    }
                    else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_stream);
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    else
                    {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_stream);
                        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                    // Pause and stop are offered only for the current track of the playlist the
                    // service is playing, and pause only while it plays.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        if (audioService.isPlaying())
                        {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    // Rewind is offered for every downloadable item; its handler resets either the
                    // player or only the saved cache progress.
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // With no item at that position the menu only gets a generic header, plus the
                // sound and share entries below.
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }
            // Ringtones need telephony, so tablets without a phone radio do not see that entry.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(
                R.string.Audio67536_activity_title);
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission; on return
     * the decision rests on canWriteSettings, not on resultCode, and a denial clears the pending
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Continues the sound request that was waiting for the settings permission, which
                // then checks the storage permission.
                if ((pendingType != -1) && (pendingTrackIndex != -1))
                {
                    Audio67536.this.setSoundWithPermission(
                            pendingType, pendingTrackIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service as intents, prev and next
     * go to the service only when it plays our playlist, and shuffle and repeat toggle their
     * modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // Play the current song
                if (audioService != null)
                {
                    // Pressing play always makes our playlist the service's playlist and starts
                    // from its current index, or index 0 when there is no playlist; without a
                    // bound service nothing happens.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent nowPlayingIntent = new Intent(audioService.getPlayAction(),
                            null, Audio67536.this, audioService.getClass());

                    // Tell it which play index we want to play
                    nowPlayingIntent.putExtra(
                            "com.brirotec.touba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    nowPlayingIntent.putExtra(
                            "com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    Audio67536.this.startService(
                            nowPlayingIntent);

                    // Record analytics
                    String prefix = getEventPrefix();
                    String activityTitle = Audio67536.this.getString(
                            R.string.Audio67536_activity_title);
                }
            }
            else if (viewId == R.id.pause)
            {
                // Pause the current song
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio67536.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio67536.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // With the service on another playlist, prev only moves our playlist's current
                // index and redraws, showing what play would start.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            Audio67536.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Show what will be playing instead
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Same as prev: next moves our own index when the service plays something else,
                // with a MANUAL advance reason.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio67536.this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Show what will be playing instead
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            Audio67536.this.getString(
                                    R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            Audio67536.this.getString(
                                    R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Toggle repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                Audio67536.this.getString(
                                        R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                Audio67536.this.getString(
                                        R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                Audio67536.this.getString(
                                        R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes context menu choices built by onCreateItemContextMenu: the item id is the track
     * index and the group id selects the action. An id of -1 or an unknown group goes to the
     * superclass; every handled group returns true, even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Check which ID was selected
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            AudioItem audioItem = null;

            // Handle as a group since there are no menu items in the XML
            switch (item.getGroupId())
            {
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            // showDialog(3) leads to onPrepareDialog(3), which starts the fetch
                            // for pendingTrackInfoItem.
                            showDialog(3);  // Getting track info dialog
                        }
                    }
                    break;
                // Each sound entry sets the sound at once when the app may write system settings,
                // and otherwise first asks the user to grant that.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(
                                    1,
                                    trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    1,
                                    trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(
                                    2,
                                    trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    2,
                                    trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(
                                    3,
                                    trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    3,
                                    trackIndex);
                        }
                    }
                    break;
                // Shares the item's now-playing text as plain text; when that text is empty the
                // station's name is used instead.
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String shareText = Audio67536.this.getNowPlayingText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = Audio67536.this.getString(
                                            R.string.listening_to, StationNames.getName(this, sourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Queues a download whose completion fires a PendingIntent asking AudioService to
                // play this track; the play intent carries the track index, player type 0, the
                // playlist id, the manager prefix, the title when present and a PendingIntent for
                // the manager's load intent of the saved playlist file.
                case 11:
                    // Download the track, then play it
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(
                                trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent takes a fresh request code from
                            // IdGenerator.next(). With flags 0, a request code that is reused
                            // together with an equal intent would return the existing
                            // PendingIntent with its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio67536_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio67536_PlaylistManager.createLoadIntent(this,
                                    "Audio67536_playlist.json");
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Built after all extras are in place, because the PendingIntent holds
                            // the intent as it is now.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same URI and autoplay PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                String prefix = getEventPrefix();
                                String activityTitle = Audio67536.this.getString(
                                        R.string.Audio67536_activity_title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, again either through the bound cache service or
                // a started DOWNLOAD intent.
                case 12:
                    // Download the track
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(
                                trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent(
                                        "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.brirotec.touba.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.brirotec.touba.extra.AUTOPLAY",
                                        false);
                                startService(
                                        downloadIntent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(
                                        audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without one this choice does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(
                                trackIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(
                                    audioItem.uri);
                        }
                    }
                    break;
                // Play and play-from-stream both call playTrack with the same index.
                case 14:
                case 15:
                    Audio67536.this.playTrack(
                            trackIndex);
                    String prefix = getEventPrefix();
                    String activityTitle = Audio67536.this.getString(
                            R.string.Audio67536_activity_title);
                    break;
                // Pause and stop repeat the menu's guard, since the playing playlist or track may
                // have changed while the menu was open.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Audio67536.this, audioService.getClass());
                        Audio67536.this.startService(
                                pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Audio67536.this, audioService.getClass());
                        Audio67536.this.startService(
                                stopIntent);
                    }
                    break;
                // For the current track of the playing playlist, rewind seeks the player to 0 and
                // clears the saved cache progress; for any other track only the saved progress is
                // reset, and that needs the cache service.
                case 18:
                    // Restart the track from the beginning
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                                trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(
                                    0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(
                                        trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(
                                    trackIndex), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the downloaded file through the bound cache service or, when unbound,
                // through a started DELETE intent.
                case 19:
                    // Delete the downloaded file
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(
                                trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent(
                                        "com.brirotec.touba.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.brirotec.touba.extra.FROM_URI",
                                        audioItem.uri);
                                startService(
                                        deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(
                                        audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(
                            item);
            }
        }
        else
        {
            // Return the result from the superclass
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, reads one-time autoplay extras and
     * obtains the playlist, either by asking the manager to load it or by building it from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get a reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setActivityTitle(R.string.Audio67536_activity_title);

        //
        // Buttons
        //

        // Enable click handlers for media buttons
        ViewStub controlsStub = (ViewStub) findViewById(
                R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(
                    R.layout.music_controls);
            controlsStub.setInflatedId(
                    View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null)
            {
                controlsStub.setVisibility(
                        View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need listeners.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(
                    R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(
                    this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(
                    this);
        }
        ImageButton prevButton = (ImageButton) findViewById(
                R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(
                    this);
        }
        ImageButton nextButton = (ImageButton) findViewById(
                R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(
                    this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(
                    this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(
                    this);
        }

        //
        // Playlist
        //
        recyclerView = (RecyclerView) findViewById(
                R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip layout passes when
        // items change.
        recyclerView.setHasFixedSize(
                true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(
                layoutManager);

        //
        // Retained Configuration
        //

        // Restore state
        boolean showingExpandedLabel = false;
        // Restores what onSaveInstanceState wrote, including the dialog texts, status title and
        // refresh flags.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                // A restored pending item means a fetch was cut short by the recreation; this
                // forces a fresh playlist load below.
                showingExpandedLabel = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                    "StatusText");
            if (statusText != null)
            {
                setTrackTitle(
                        statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        //
        // Nonretained Configuration
        //

        // Get some extra data from the intent
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreating the activity does not replay a
        // one-time autoplay.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }
        // Autoplay from the start is never requested here; only an explicit AutoPlayTrack extra
        // can start playback.
        autoPlayPending = false;  // True will initialize to beginning

        // Initialize the playlist
        if (!Audio67536_PlaylistManager.isSaving(
                this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67536_track_types,
                    R.array.Audio67536_track_files);
            if (playlistExpandable)
            {
                // Since it's loaded from the set, always show the refresh button
                needRefreshAction = true;
                // Maximum age in milliseconds: 0 while a track info dialog is showing or being
                // fetched, otherwise 86,400,000, which is 24 hours.
                loadPlaylistIfStale(showingTrackInfo || showingExpandedLabel
                        ? 0L
                        : 86400000L);
            }
            else
            {
                // Build the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The key, source, modes and id describe the playlist; the class name serves as
                // playlist id, which the service comparisons below depend on.
                builder.key =
                        "Audio67536/playlist_14";
                Playlist.PlaylistExpander expander = builder.fromResources(
                        this, R.array.Audio67536_track_files, R.array.Audio67536_track_titles,
                        R.array.Audio67536_track_descriptions, R.array.Audio67536_track_types);
                expander.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                setupPlaylistAdapter();
            }
        }
        else
        {
            // If this is a new activity, check whether the playlist is expandable
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio67536_track_types,
                        R.array.Audio67536_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If it's expanding, animate the refresh icon
            if (Audio67536_PlaylistManager.isExpanding(
                    this))
            {
                Audio67536.this.startRefreshAnimation();
            }
        }

        //
        // Everything Else
        //

        // Set the volume controls to act on the music stream
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);

        // Display ads
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(
                        R.id.contentAdLayout));

        // Find the current display rotation
        Display defaultDisplay = ((WindowManager) getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // Apply default colors
        applyColorTheme(
                -1);
    }

    /**
     * Builds the track info dialog (id 2), whose OK and cancel both clear showingTrackInfo, and
     * the indeterminate progress dialog (id 3) that is shown while the details load.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(
                        this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        Audio67536.this.showingTrackInfo = false;
                    }
                });
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio67536.this.showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;
            case 3:
                // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(
                        Audio67536.this.getString(
                                R.string.getting_track_info));
                progress.setIndeterminate(
                        true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds it anew and onPrepareDialog starts a new fetch; with
                // no task running, cancel does none of this.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(
                                    true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(
                                    3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Shows or removes the share and refresh items, keeps the refresh item in refreshMenuItem and
     * starts a refresh animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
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
            // startRefreshAnimation set this flag because it ran before the item existed.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running track info fetch and drops the service reference before the base
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        // Stop fetching track info
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(
                    true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles stop, the shuffle and repeat submenus, refresh, share and go-to-current-track; the
     * shuffle case leaves handled false, so that item is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Check if we handle this click
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio67536.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Fall through

            case R.id.shuffle_mode_on:
                mode = (item.getItemId() == R.id.shuffle_mode_off)
                        ? Playlist.ShuffleMode.SEQUENTIAL
                        : Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(
                        mode, null);
                break;
            case R.id.repeat_mode_off:
                // Fall through
            case R.id.repeat_mode_single:
                // Fall through
            case R.id.repeat_mode_all:
                // Repeat choices act only when there is a playlist; otherwise they fall through to
                // the superclass.
                if (playlist != null)
                {
                    repeat = null;
                    if (item.getItemId() == R.id.repeat_mode_off)
                    {
                        repeat = Playlist.RepeatMode.OFF;
                    }
                    else if (item.getItemId() == R.id.repeat_mode_single)
                    {
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                    }
                    else
                    {
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                    }
                    setRepeatMode(
                            repeat, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list returns to it once the expanded
                // playlist is set up.
                Audio67536.this.saveScrollPosition();
                Audio67536.this.expandPlaylist();
                String prefix = getEventPrefix();
                String activityTitle = getString(R.string.Audio67536_activity_title);
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Builds the share text, for example a title "Song" on a remote stream gives the
                // listening_to text for "Song", a space and the stream URI; with nothing playing
                // the playlist's current item is used, and an empty result falls back to the
                // station name.
                if (audioService != null && audioService.hasTrack())
                {
                    // Include the title if we have one
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // Include the actual URI if it's a stream
                    AudioItem streamAudioItem = audioService.getCurrentItem();
                    if (streamAudioItem != null && streamAudioItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += streamAudioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = Audio67536.this.getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always just shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (handled)
        {
            return true;
        }

        // Not one of the items we handle
        return super.onOptionsItemSelected(
                item);
    }

    /**
     * Saves the list scroll position every time the screen leaves the foreground and clears
     * configChanging.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current scroll position of the list, so we can return to it
        saveScrollPosition();

        configChanging = false;
    }

    /**
     * For id 2 fills the track info dialog from the trackInfo fields; for id 3 starts the fetch
     * for pendingTrackInfoItem that will eventually replace dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title is replaced by the track_has_no_title text rather
                    // than being hidden like the other rows.
                    String showTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : Audio67536.this.getString(
                                    R.string.track_has_no_title);
                    titleText.setText(
                            showTitle);
                }
                // Artist, album, year, station details and description all follow one rule:
                // heading, divider and text are visible only when the string is non-empty, and are
                // GONE otherwise.
                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(
                                View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(
                                View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(
                                trackInfoArtist);
                        artistText.setVisibility(
                                View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(
                                View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(
                                View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(
                                View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(
                                View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(
                                View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(
                                trackInfoAlbum);
                        albumText.setVisibility(
                                View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(
                                View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(
                                View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(
                                View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(
                                View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(
                                View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(
                                trackInfoYear);
                        yearText.setVisibility(
                                View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(
                                View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(
                                View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(
                                View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(
                                View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(
                                View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(
                                trackInfoShoutcast);
                        shoutcastText.setVisibility(
                                View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(
                                View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(
                                View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(
                                View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(
                                View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(
                                View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(
                                trackInfoDescription);
                        descriptionText.setVisibility(
                                View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the ScrollView has laid out the new
                            // text; scrolling earlier would be limited by the old content height.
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(
                                View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(
                                View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(
                                View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Chooses a fetch: live streams use MetadataFetchTask unless the same stream failed
            // last time, local assets use AssetInfoTask and other files use StreamInfoTask.
            if (pendingTrackInfoItem != null)
            {
                final AudioItem localPendingTrackInfoItem = pendingTrackInfoItem;
                if (localPendingTrackInfoItem.type.isLiveStream())
                {
                    // Fetch live stream info
                    if (isNewBadHtml(localPendingTrackInfoItem.uri))
                    {
                        pendingTrackInfoItem = localPendingTrackInfoItem;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
                        {
                            // complete guards against a second callback opening the dialog twice.
                            boolean complete = false;

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // Only failure codes -3 and -1 keep the stream in lastBadHtml;
                                // other codes leave it unchanged.
                                if ((errorCode == -3) || (errorCode == -1))
                                {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
                            {
                                if (complete)
                                {
                                    return;
                                }

                                // Finished getting the info
                                complete = true;
                                showTrackInfoDialog(
                                        localPendingTrackInfoItem, shoutcastInfo);
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(
                                listener);
                        trackInfoTask = task;
                        task.execute(new String[]{localPendingTrackInfoItem.uri});
                    }
                    else
                    {
                        // Same bad HTML as before, so show the info without station details
                        showTrackInfoDialog(
                                localPendingTrackInfoItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Fetch file info
                    pendingTrackInfoItem = localPendingTrackInfoItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        boolean complete = false;

                        @Override
                        public void onTrackInfo(final String title, final String album,
                                final String artist, final String year)
                        {
                            if (complete)
                            {
                                return;
                            }

                            // Finished getting the info
                            complete = true;
                            // Fields are cleared immediately, while the dialog swap is posted
                            // through uiHandler so that removeDialog and showDialog run on the
                            // main thread.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // Remove the dialog on the UI thread
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(
                                                3);
                                        // A file fetch succeeded, so the last failed stream is
                                        // forgotten and the same stream may be fetched again.
                                        lastBadHtml = null;
                                        trackInfoTitle = localPendingTrackInfoItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = localPendingTrackInfoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(
                                                2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened here, and only the file descriptor goes to the task.
                    if (localPendingTrackInfoItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(
                                listener);
                        trackInfoTask = task;
                        try
                        {
                            // Assets may live in the playlist's folder
                            String assetName = localPendingTrackInfoItem.uri;
                            // A playlist folder prefixes the asset name, for example folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                            // leaves the name alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(
                                    folder))
                            {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(
                                    assetName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened the dialog still appears, with the
                            // item's title and description and empty artist, album and year.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Remove the dialog
                                        removeDialog(
                                                3);
                                        lastBadHtml = null;
                                        trackInfoTitle = localPendingTrackInfoItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = localPendingTrackInfoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(
                                                2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(
                                listener);
                        trackInfoTask = task;
                        task.execute(new String[]{localPendingTrackInfoItem.uri});
                    }
                }
            }
            else
            {
                // With nothing pending, the progress dialog is removed on the next pass of the
                // main loop instead of waiting forever.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Remove the dialog
                            removeDialog(
                                    3);
                            lastBadHtml = null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes, which come from
     * the preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(
                R.id.shuffle_mode);
        if (menuItem != null)
        {
            // Check the currently selected state
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                menuItem = submenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(
                            true);
                }
            }
        }
        menuItem = menu.findItem(
                R.id.repeat_mode);
        if (menuItem != null)
        {
            // Check the currently selected state
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS ticks the
                // off entry.
                int id = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(
                        id);
                if (menuItem != null)
                {
                    menuItem.setChecked(
                            true);
                }
            }
        }

        return super.onPrepareOptionsMenu(
                menu);
    }

    /**
     * The request code is the pendingType that setSoundWithPermission passed on, so codes 1, 2 and
     * 3 map to ringtone, notification and alarm; a grant sets the sound for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Audio67536.this.setTrackAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Audio67536.this.setTrackAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Audio67536.this.setTrackAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }

        // Reset these to signal we're no longer pending any permission
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user comes back to an expandable playlist, the ads are refreshed and the manager's
     * last status decides whether to expand again or reload a saved playlist older than 24 hours.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            // See what the playlist manager has to say
            PlaylistStatus playlistStatus = Audio67536_PlaylistManager.readStatus(
                    this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                Audio67536.this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(
                        86400000L);
            }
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state that onCreate reads back: the pending fetch item, the last failed stream,
     * the dialog flag, texts and scroll offset, refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the pending item in case we're in the background getting the info
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(
                    "GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString(
                "LastBad7Html", lastBadHtml);

        // Save the currently showing track info and scroll position if it's showing
        outState.putBoolean(
                "ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, since only onPrepareDialog's
        // restore keeps the field current otherwise.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(
                        "TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info that's currently showing
        outState.putString(
                "TrackInfoTitle", trackInfoTitle);
        outState.putString(
                "TrackInfoAlbum", trackInfoAlbum);
        outState.putString(
                "TrackInfoArtist", trackInfoArtist);
        outState.putString(
                "TrackInfoYear", trackInfoYear);
        outState.putString(
                "TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString(
                "TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean(
                "NeedRefreshAction", needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable", playlistExpandable);
        outState.putString(
                "StatusText", statusText);
    }

    /**
     * Binds the player and cache services, registers the three local receivers and refreshes the
     * controls; each step is skipped when it is already in place, so repeated starts do not bind
     * or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Check what type of player to use
        playerType = PodcastPreferences.getPlayerType(
                this);

        // Bind to the audio service, unless already bound or binding
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // The START action and player type 0 go along with the bind; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.brirotec.touba.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE",
                    0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the audio service receiver
        if (audioServiceReceiver == null)
        {
            // Only local broadcasts are received, through LocalBroadcastManager, so these actions
            // must be sent within the app.
            IntentFilter filter = new IntentFilter(
                    "com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create and register the set ringtone receiver
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create and register the playlist manager receiver
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.brirotec.touba.Audio67536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.brirotec.touba.Audio67536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the last known state now; the binding's onServiceConnected refreshes again once
        // the service is available.
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is loading one, cancels the cache sync,
     * unbinds both services, unregisters the receivers, forgets cached widgets and stops the
     * refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Store the playlist
        if (playlistExpandable && !Audio67536_PlaylistManager.isLoading(this))
        {
            savePlaylist();
        }

        // Cancel our sync task, if it's still running
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service
        if (serviceBound)
        {
            // unbindService is called only after a connection was made; both flags are cleared so
            // the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the playback receiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget the UI widgets
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh button animation (if it is animating)
        Audio67536.this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // We're being pushed into the background
    }

    /**
     * Swaps the refresh item's action view for the refresh_progress layout, which shows the
     * spinning progress.
     */
    private void startRefreshAnimation()
    {
        boolean startedAnimation = false;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(
                    refreshMenuItem, R.layout.refresh_progress);
            startedAnimation = true;
        }

        // Without the menu item yet, start once the options menu is created
        startProgressWhenReady = !startedAnimation;
    }

    /**
     * Restores the refresh item's normal icon and drops any animation still waiting for the menu.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(
                    refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service; with the
     * service on another playlist or absent, everything is reset and disabled and the title shows
     * no_track. Nothing happens if the seek bar is not in the layout.
     */
    private void refreshControls()
    {
        // Update the UI with the current item progress
        seekBar = (SeekBar) findViewById(
                R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Check our cached state against the state of the player and report it
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            // Enable the seekbar so the user can change the current position
            seekBar.setEnabled(
                    true);

            // Read the values from the service
            if (audioService.hasTrack())
            {
                // The seek bar's range is the track duration, so progress values and seek
                // positions share the service's units.
                int duration = audioService.getDuration();
                seekBar.setMax(
                        duration);
                // The title is taken from the service only when none is showing yet, or when the
                // no_track message is showing.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(
                        getString(R.string.no_track)))
                {
                    setTrackTitle(
                            audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = "";
                // A position of -1 means the service reports no position yet, so the bar and time
                // stay at the start.
                if (position != -1)
                {
                    // Show where the service currently is
                    seekBar.setProgress(
                            position);
                    timeText = TimeFormatter.format(
                            position);
                }
                else
                {
                    // Nothing is playing, so keep it at the beginning
                    seekBar.setProgress(
                            0);
                    timeText = "0:00";
                }
                Audio67536.this.setTimeCurrent(
                        timeText);
                duration = audioService.getDuration();
                Audio67536.this.setTimeTotal(
                        (duration != -1)
                                ? TimeFormatter.format(
                                        duration)
                                : "0:00");

                // Keep the progress bar updated while playing
                if (audioService.isPlaying())
                {
                    // Starts the one-second progress updates, which keep rescheduling themselves
                    // while playing.
                    seekBar.postDelayed(
                            progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(
                        0);
            }
            // A fresh listener is attached on each refresh; a user's drag seeks the player only
            // while it plays our playlist, but the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // Only seek if the audio player is playing this playlist
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(
                                        progress);
                            }
                            Audio67536.this.setTimeCurrent(
                                    TimeFormatter.format(
                                            progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Do nothing
                }
            });

            // Set play/pause button state
            updatePlayPauseButtons(
                    audioService.isPlaying());
        }
        else
        {
            // Disable the seekbar so the user can't change the current position
            seekBar.setEnabled(
                    false);
            seekBar.setProgress(
                    0);
            Audio67536.this.updatePlayPauseButtons(
                    false);
            Audio67536.this.setTimeCurrent(
                    "0:00");
            Audio67536.this.setTimeTotal(
                    "0:00");
            Audio67536.this.setTrackTitle(
                    getString(R.string.no_track));
            Audio67536.this.resetTimeBlink();

            // And update the playlist to clear the highlight
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the manager's static current playlist before starting the SAVE intent, so the service
     * finds the playlist to write to the file.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent(
                "com.brirotec.touba.Audio67536.PlaylistManager.action.SAVE", null,
                Audio67536.this, Audio67536_PlaylistManager.class);
        managerIntent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio67536_playlist.json");

        // Load the manager with our playlist
        Audio67536_PlaylistManager.setCurrentPlaylist(
                playlist);
        Audio67536.this.startService(
                managerIntent);
    }

    /**
     * Stops blinking and leaves the time visible; the timer is not touched while the time view has
     * not been looked up.
     */
    private void resetTimeBlink()
    {
        if ((timeBlinkTask != null) && (timeCurrentView != null))
        {
            timeBlinkTask.stop();
            timeCurrentView.setVisibility(
                    View.VISIBLE);
        }
    }

    /**
     * Rewinds the seek bar to 0, looking it up again if onStop forgot it, and shows 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(
                    R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(
                    0);
        }
        setTimeCurrent(
                "0:00");
    }

    /**
     * True for a URI that is not the last failed stream; a null URI gives false.
     */
    private boolean isNewBadHtml(String uri)
    {
        boolean isNewUri =
                (uri != null) && !uri.equals(lastBadHtml);
        return isNewUri;
    }

    /**
     * True only when the cache service is bound and the file for the cache name exists at the path
     * the service maps it to; an empty or null name gives false.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Updates position and time once a second: each run reschedules itself only while the player
     * is still playing, and stops when the service or the seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                // Update the time as it changes
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(
                            position);
                    setTimeCurrent(
                            TimeFormatter.format(
                                    position));
                }
                else
                {
                    // A position of -1 is passed on as is, and ProgressBar clamps it to its
                    // minimum.
                    seekBar.setProgress(
                            position);
                    setTimeCurrent(
                            "0:00");
                }

                // Only continue the progress updates while playing
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(
                            Audio67536.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text used for sharing, for example title "Song", album "LP", year "1999" and no
     * artist give "Song (LP, 1999)"; a remote item adds a space and its URI, an item without title
     * gives its URI, and a null item gives an empty string. The result is always put into the
     * listening_to text.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    String details = title + " (";
                    if (hasAlbum)
                    {
                        details += album;
                        if (hasArtist)
                        {
                            details += ", " + artist;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        details += artist;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }

                // If it's a stream, include the URI
                if (item.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    //
    // Private methods
    //

    // Gives the audio service a (re)loaded playlist, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // By the time this runs, the caller has already made newPlaylist the activity's playlist,
        // so the match test below compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                // Playlist.sync() is called before the service's playlist is compared with ours.
                Playlist.sync();
                if (!audioServicePlaylist.matches(playlist))
                {
                    // A service playing some other playlist keeps it: the method returns without
                    // handing over ours.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept when its item is still the item the
                    // service plays; otherwise the playing item is found in the new playlist by
                    // identity, then by URI, and -1 stays when it is missing.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new instance takes over the service's playback state, so its rows show
                // playing, paused or stopped right away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the service is bound, we have a playlist and isSamePlaylist says the
     * service's playlist is ours.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null))
                ? playlist.isSamePlaylist(
                        audioService.getPlaylist())
                : false;
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid item, that the item is
     * not a live stream and, for ringtones, telephony; each failure shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through SetRingtoneReceiver.
     */
    private void setTrackAsSound(int itemIndex, int soundType)
    {
        if (!Audio67536.isExternalStorageMounted())
        {
            String errorText = Audio67536.this.getString(
                    R.string.unable_to_set_no_external_storage,
                    Audio67536.this.getSoundTypeName(
                            soundType));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Launch an intent to set the selected tone as whatever was requested
        AudioItem selectedItem = playlist.isValidIndex(itemIndex)
                ? playlist.getItem(itemIndex)
                : null;
        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // We can't set the ringtone for live streams
        if (selectedItem.type.isLiveStream())
        {
            String errorText = Audio67536.this.getString(
                    R.string.unable_to_set_live_stream, Audio67536.this.getSoundTypeName(
                            soundType));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need telephony
        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        String folder = playlist.folder;
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", selectedItem);
        serviceIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", folder);
        serviceIntent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(serviceIntent);
    }

    /**
     * Maps the RingtoneManager type to its display name and throws IllegalArgumentException for
     * any other type.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;

        switch (soundType)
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
                        "Invalid type: " + soundType);
        }
        return getString(
                id);
    }

    /**
     * The view is looked up on first use and kept, so this works before and after the music
     * controls are inflated.
     */
    private void setTimeCurrent(String timeString)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(
                    timeString);
        }
    }

    private void setTimeTotal(String timeString)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(
                    R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(
                    timeString);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so the Stopped handling can
     * still compare against it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(
                    title);
        }
    }

    /**
     * Clears the fetch state at once and posts the dialog swap through uiHandler: the progress
     * dialog goes, the trackInfo fields are filled from the stream and its station details, and
     * the track info dialog opens.
     */
    private void showTrackInfoDialog(final AudioItem stream, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Show the dialog on the UI thread
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(
                            3);

                    String lineSeparator = System.getProperty(
                            "line.separator");
                    // The info is compared by reference with ShoutcastInfo.empty(); only a
                    // different object adds the station block.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
                    {
                        // Use the current title plus whatever station name we got, if any
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            // With a song title, the title becomes the stream title, two line
                            // separators and the song title.
                            trackInfoTitle = stream.title + lineSeparator + lineSeparator
                                    + shoutcastInfo.getSongTitle();
                        }
                        else
                        {
                            // Just use the title of the stream
                            trackInfoTitle = stream.title;
                        }

                        // And use the information we got from the server
                        String status = getString(shoutcastInfo.status == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online);
                        String listeners = getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);
                        String max = getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        trackInfoShoutcast = status + lineSeparator + listeners + lineSeparator +
                                peak + lineSeparator + max + lineSeparator + bitrate;
                    }
                    else
                    {
                        // Just use the title of the stream
                        trackInfoTitle = stream.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = stream.description;
                    trackInfoScrollY = 0;  // Default to the top

                    // Show the information
                    showingTrackInfo = true;
                    showDialog(
                            2);

                    isNewBadHtml(stream.uri);
                }
            });
        }
    }

    /**
     * Pause is shown only when playing and the service plays our playlist; in every other case
     * play is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showingPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(
                    R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(
                    showingPause
                            ? View.GONE
                            : View.VISIBLE);  // Show this if we're not playing
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showingPause
                    ? View.VISIBLE
                    : View.GONE);  // Show this if we're playing
        }
    }

    /**
     * SEQUENTIAL uses the shuffle icon in the inactive color and SHUFFLE keeps the current icon in
     * the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the active color applied at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Works out the active color (the given one, or the toolbar theme's text color for -1) and an
     * inactive color derived from it as the theme's secondary text color, then tints the controls
     * and texts. With -1 and no toolbar theme the previous active color stays.
     */
    private void applyColorTheme(int iconColor)
    {
        // Use the toolbar theme's icon color if none was given
        if (iconColor == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                activeIconColor = iconColor;
            }
        }
        else
        {
            activeIconColor = iconColor;
        }
        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme),
                    activeIconColor);
        }

        // Show the controls in the new color
        ImageView play = (ImageView) findViewById(
                R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(
                R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(
                R.id.track_title);
        if (title != null)
        {
            title.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(
                R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(
                R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(
                R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color when their mode is on.
        ImageView imageView = (ImageView) findViewById(
                R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(
                R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Private preference file that holds the REPEAT_MODE and PLAYLIST_MODE settings.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
    }

    // Sets the repeat mode, with optional feedback for the user
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes at once, so the next getRepeatMode, which reads the preferences
                // first, sees the new mode.
                editor.putString(
                        "REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((feedback != null) && (feedback.length() > 0))
        {
            showToast(
                    feedback);
        }
    }

    // Sets the shuffle mode, with optional feedback for the user
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                audioServicePlaylist.shuffleMode = mode;
                if ((mode == Playlist.ShuffleMode.SHUFFLE))
                {
                    // The service's playlist is reshuffled when we have no playlist or when
                    // hasSameOrder says the two orders differ; if they already agree, for example
                    // when the service holds our instance that was just shuffled, it is not
                    // shuffled again.
                    boolean rebuild = true;
                    if (playlist != null)
                    {
                        if (!audioServicePlaylist.hasSameOrder(
                                playlist))
                        {
                            rebuild = true;
                        }
                        else
                        {
                            rebuild = false;
                        }
                    }
                    if (rebuild)
                    {
                        audioServicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                        "PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((feedback != null) && (feedback.length() > 0))
        {
            showToast(
                    feedback);
        }
    }

    /**
     * The saved preference wins; because a missing key reads as SEQUENTIAL, the playlist and
     * service fallbacks are only reached when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Use our local setting first, since the audioService may behave differently
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: preferences first, where a missing key reads as OFF, then the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Use our local setting first, since the audioService may behave differently
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * A stored value that is not a ShuffleMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null
                ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        return shuffleMode;
    }

    /**
     * As with the shuffle mode, an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        return repeatMode;
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache()
    {
        // The old task is cancelled first; it checks isCancelled between items, and onPostExecute
        // does not redraw for a cancelled run.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads this activity's playlist and services from its background thread through
        // this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Empty or null messages are dropped; otherwise the single reused toast is updated and shown.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument;
     * cancelListener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Scrolls to the row index saved by saveScrollPosition, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(
                MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(
                    "listIndex", 0);

            // Scroll to the saved position
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(
                        listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state and current track, in this activity's own preferences.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // Save the current scroll position of the list, so we can return to it
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;  // Back to the beginning
            }
            SharedPreferences prefs = getPreferences(
                    MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(
                            "listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString(
                                "playerState", playlist.playbackState.name());
                        editor.putInt(
                                "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file unless it is older than ageMilliseconds;
     * the reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long ageMilliseconds)
    {
        Intent loadIntent = new Intent(
                "com.brirotec.touba.Audio67536.PlaylistManager.action.LOAD", null,
                Audio67536.this, Audio67536_PlaylistManager.class);
        loadIntent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio67536_playlist.json");
        loadIntent.putExtra(
                "com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        Audio67536.this.startService(
                loadIntent);
    }

    /**
     * Seeds the manager with a playlist built with this activity's key, modes and id, then asks it
     * to expand the track resource arrays into that playlist and save the result; the reply comes
     * back as PLAYLIST_EXPANDED or an ERROR.
     */
    private void expandPlaylist()
    {
        Intent getPlaylistIntent = new Intent(
                "com.brirotec.touba.Audio67536.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio67536_PlaylistManager.class);

        // Set up the playlist manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key =
                "Audio67536/playlist_14";
        expander.source =
                Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio67536_PlaylistManager.setCurrentPlaylist(
                expander.build());

        // Ask the service to expand and then save the results
        getPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio67536_track_files);
        getPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio67536_track_titles);
        getPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio67536_track_descriptions);
        getPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio67536_track_types);
        getPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio67536_playlist.json");
        getPlaylistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio67536.this.startService(
                getPlaylistIntent);

        // Animate the refresh icon (if we aren't showing it, it will be null)
        Audio67536.this.startRefreshAnimation();
    }

    /**
     * Makes trackIndex current, then, when the adapter has an item there and the service is bound,
     * hands the service our playlist and sends a play intent for that index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(
                    trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(
                trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // Tell the player to play the selected item
                Intent nowPlayingIntent = new Intent(audioService.getPlayAction(),
                        null, Audio67536.this, audioService.getClass());
                nowPlayingIntent.putExtra(
                        "com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                Audio67536.this.startService(
                        nowPlayingIntent);

                // The controls will get refreshed when the service starts
                trackTitleView = null;

                // Bind to the player service, if it's not already bound
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(nowPlayingIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    Audio67536.this.refreshControls();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list (a new adapter the first time, otherwise swapped in),
     * restores the scroll position, restarts the cache sync and consumes any pending autoplay
     * request.
     */
    private void setupPlaylistAdapter()
    {
        // If we haven't inflated our views, we can't select anything
        if (recyclerView == null)
        {
            return;
        }

        // Set up the existing list adapter
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67536));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(
                        playlist);
            }
        }

        // Restore the previous scroll position
        restoreScrollPosition();
        syncCache();

        // Check if we should jump to a requested track
        if (playlist != null && audioService != null)
        {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist; the request is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean audioServicePlaying = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaying))
                {
                    playTrack(
                            autoPlayTrack);
                }

                // Do this one time only
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                // Start at the beginning of the list, unless the service is
                // already playing another playlist.
                boolean audioServicePlaying = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaying))
                {
                    playTrack(
                            0);
                }
            }

            // Do this one time only
            autoPlayPending = false;
        }
    }

    /**
     * Before Android M no special permission is needed, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(
                    this);
        }
        return true;
    }

    /**
     * Remembers the request, then asks for confirmation; OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles, and any other choice
     * or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int soundType, int selectedIndex)
    {
        pendingType = soundType;
        pendingTrackIndex = selectedIndex;
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse(
                                                "package:com.brirotec.touba"));
                                Audio67536.this.startActivityForResult(
                                        intent, 50);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // soundType: 1 = ringtone, 2 = notification sound, 3 = alarm sound (also the permission request code)
    private void setSoundWithPermission(final int soundType, int itemIndex)
    {
        // The pending values are set first because the permission result and the rationale dialog
        // read them later.
        pendingType = soundType;
        pendingTrackIndex = itemIndex;
        // Setting a sound needs external storage write permission; without it a rationale dialog
        // or a direct request follows, and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Explain to the user why we need to write to external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio67536.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio67536.this.pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
                // The sound will be set once the result is received by the activity
            }
        }
        else
        {
            // With the permission already granted, the sound is set at once and the request is
            // cleared.
            switch (soundType)
            {
                case 1:
                    Audio67536.this.setTrackAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    Audio67536.this.setTrackAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    Audio67536.this.setTrackAsSound(
                            pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs in the background and brings the cache service's entries in line with the files on
     * disk, the cache settings and the player's current item; it returns whether any entry changed
     * so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio67536 activity;

        protected final Object doInBackground(Object[] params)
        {
            boolean itemChanged = false;
            Playlist localPlaylist = activity.playlist;
            if ((localPlaylist != null) && (activity.audioCacheService != null))
            {
                // With caching off, every downloaded entry is marked not downloaded below, even if
                // its file is still there.
                boolean cacheFiles = CacheSettings.isCacheEnabled();
                boolean cacheFilesForAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isThisActivityPlayingThisPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is compared instead,
                    // and the playing-state branch below is skipped.
                    AudioItem serviceItem = isThisActivityPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Check each URI in our playlist
                    for (int index = 0, size = activity.playlist.size();
                         (index < size) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(
                                index);
                        if (item == null)
                        {
                            continue;
                        }
                        String filename = item.uri;
                        boolean isThisItemPlaying = item.isSameAs(serviceItem);

                        if (activity.audioCacheService.hasCacheEntry(
                                filename))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(
                                    filename);

                            // Check if the cached file has been removed and update our state
                            if (cacheItem.downloaded)
                            {
                                // A downloaded entry whose file is gone, or any downloaded entry
                                // while caching is off, is marked not downloaded.
                                if (!(cacheFiles && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(
                                            filename, false);
                                    itemChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An entry in state DOWNLOADED without the downloaded flag gets
                                // the flag when its file exists, and otherwise goes back to NONE.
                                if (cacheFiles && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(
                                            filename, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(
                                            filename, CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }

                            // Start downloading if it's queued and the setting is turned on
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when auto-download is on and
                            // the item is downloadable and not a live stream.
                            if (cacheFilesForAutoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(
                                            item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING))
                            {
                                // Stop the item if the service isn't playing it
                                if (!isThisActivityPlayingThisPlaylist || !isThisItemPlaying)
                                {
                                    activity.audioCacheService.setStatus(
                                            filename, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                        }

                        // If this is the playing item, update its playing state
                        if (isThisActivityPlayingThisPlaylist && isThisItemPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(
                                            filename, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(
                                            filename, CacheItem.CacheState.PLAYING);
                                }
                                itemChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setStatus(
                                        filename, CacheItem.CacheState.PAUSED);
                                itemChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Check each URI in our playlist
                    for (int index = 0, size = activity.playlist.size();
                         (index < size) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(
                                index);
                        if (item == null)
                        {
                            continue;
                        }
                        String filename = item.uri;

                        if (!activity.audioCacheService.hasCacheEntry(
                                filename))
                        {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(
                                filename);

                        // Check if the cached file has been removed and update our state
                        if (cacheItem.downloaded)
                        {
                            if (!(cacheFiles && activity.cachedFileExists(cacheItem.fileName)))
                            {
                                activity.audioCacheService.setDownloaded(
                                        filename, false);
                                itemChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            if (cacheFiles && activity.cachedFileExists(cacheItem.fileName))
                            {
                                activity.audioCacheService.setDownloaded(
                                        filename, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(
                                        filename, CacheItem.CacheState.NONE);
                            }
                            itemChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return itemChanged;
        }

        /**
         * The result is the Boolean from doInBackground; the list is redrawn only when an entry
         * changed and the task was not cancelled.
         */
        protected final void onPostExecute(Object result)
        {
            // Only redraw if the sync changed one of the items in the list
            boolean itemChanged = (Boolean) result;

            // But don't update if the background task was cancelled.
            boolean isBackgroundTaskCancelled = isCancelled();
            if (!isBackgroundTaskCancelled && itemChanged && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled()
        {
        }
    }
}
