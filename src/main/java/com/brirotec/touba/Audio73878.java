/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and mirrors their state in the seek bar, time
 * labels, title line and play/pause buttons. Playback, ringtone and playlist-manager events arrive
 * as local broadcasts; the receivers are registered in onStart and dropped in onStop, together
 * with both service bindings. The playlist is either built from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio73878_PlaylistManager, which hands each result
 * back through its static current playlist. Shuffle and repeat modes persist in shared preferences
 * and are pushed into both the local and the service playlist. Context-menu actions open a track
 * info dialog, manage downloads, control playback and set a track as ringtone, notification or
 * alarm sound after permission checks.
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

public class Audio73878 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean autoSaveEnabled = true;
    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds asks it with the key
     * "none" each time ads are considered.
     */
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();

    /**
     * Stays -1 until onCreate fills it from StationNames.getIndex; the share actions use it to
     * name the station when no track text can be built.
     */
    int themeIndex = -1;

    /**
     * Holds the last background color passed to applyColors other than -1; the music controls bar
     * is painted with it.
     */
    private int controlsColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity, so runnables posted from the track info listeners run on the
     * thread that owns the dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission answer. Both go back to -1 once the request is carried out, refused or cancelled,
     * and onActivityResult acts only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    // Track info dialog.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved in onSaveInstanceState while the
     * dialog shows and reapplied after the description text is laid out.
     */
    int trackInfoScrollY;

    /**
     * Contents of the track info dialog. onPrepareDialog hides the heading, divider and text of
     * each field that is null or empty, and all six are saved and restored across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The text last passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a new title may replace it, so an error message or a cleared title is not
     * overwritten by accident.
     */
    private String statusText;
    /**
     * True while the track info dialog is meant to be open; its OK button and cancel both clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * The item whose details are being fetched behind the progress dialog. It is saved as a
     * parcelable, and its presence on restore keeps the saved playlist from being reloaded with a
     * one-day limit.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose metadata lookup ended with -3 or -1; isNewUrl turns away a
     * fresh lookup for that same URL and shows empty info instead. Saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadUrl;

    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch; -1 means none. It is consumed,
     * and reset to -1, either when the service connects or when refreshPlaylistView finds the
     * service idle.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 starts once the service and playlist are both ready. onCreate clears it,
     * and each consumer clears it after acting.
     */
    private boolean autoPlayPending;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound reflects an established connection; bindingStarted marks a bind already
     * requested so onStart and playTrackAt do not bind twice while one is in flight. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    private boolean cacheServiceBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlaybackTimer playlistTask;

    protected RecyclerView recyclerView;

    /**
     * Colors for the control icons and labels, recomputed by applyThemeColors. The inactive color
     * paints shuffle and repeat when they are off; the active one paints every other control.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem;

    private int lastRotation = -1;
    /**
     * Records that the refresh spinner should start as soon as the options menu exists, because an
     * expansion can begin before the menu is created. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry is kept; set for playlists that are expanded by the playlist
     * manager, restored from saved state otherwise.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays describe a playlist the manager must expand; such a playlist is
     * loaded, expanded and saved through Audio73878_PlaylistManager instead of being built
     * directly from resources.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;

    /**
     * At most one cache sync task is tracked; syncCache cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;

    /**
     * Visibility the blinker applies on its next tick; it flips every tick.
     */
    private boolean titleVisible = false;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Switches for the context and options menu entries; each also guards the matching action in
     * the selection handlers, so turning one off disables both the entry and the action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * shown instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with the local
     * one, refreshes the playback UI and performs any pending auto-play; on disconnect it only
     * clears the bound flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's reference before anything else,
            // because every step below reads audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshing the seek bar, times and buttons first means they reflect the service even
            // if nothing below changes.
            updatePlaybackUi();

            // A service already paused on this playlist resumes the blinking time display, as the
            // Paused broadcast would have done had the activity been listening.
            if ((audioService != null) && isQueueActive() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {

                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // A non-empty service playlist with the same tracks replaces the local one, so the
            // list shows the service's current index and state. A null or empty service list
            // receives the local playlist instead. A non-empty list with other tracks is left in
            // place.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start position 0 and no auto-play, so handing over or adopting a list
                        // never starts playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the launch intent wins over the generic pending
                // flag; both are cleared afterwards so a later reconnect does not start playback
                // again. Example: AutoPlayTrack 3 plays the fourth row.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // Icons are refreshed after the playlist swap because the mode getters may fall back
            // to the playlist's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound it prepares the two named cache files and runs a
     * cache sync so row states reflect what is on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio73878_cache.dat");
            // The sync runs only after cacheService is set; CacheSyncTask does nothing to cache
            // entries while the cache service is missing.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the view when the flag is true and hides it otherwise, then
                // flips the flag, so successive ticks alternate between visible and hidden.
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and current-time label. It re-posts itself
     * every 1000 ms only while the service is playing, so the chain ends by itself on pause or
     * stop and updatePlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report; the label then shows
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Applies playback broadcasts from AudioService to the controls. Every event is ignored unless
     * the service is playing this activity's playlist, so another screen's playback never changes
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isQueueActive()) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.brirotec.touba.extra.STATE");

                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws for any other
                // or missing value.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing shows the new track's text, shows the pause button, stops any
                        // blinking and rewinds the seek bar and time to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop drops the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stopped player blanks the title line unless it already shows the
                        // no_track text; the Stopped case never writes the no_track text itself.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole UI so the duration and position polling
                        // start for the new track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the current time until
                        // the next state change resets it.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change refreshes the rows, because each row's look depends on the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, which moves the bar to the
                    // start.
                    int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A real text is blanked while the
                // player is stopped and the title line shows something other than no_track.
                // Example: stopped with an error message shown, a new title arrives, and the line
                // becomes empty.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                         (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                         (statusText != null) &&
                         !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the line unchanged.
                String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Reports the result of SetRingtoneService with a toast naming the sound type. The type extra
     * defaults to TYPE_RINGTONE; getSoundTypeName throws for any type other than ringtone,
     * notification or alarm.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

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
     * Reacts to Audio73878_PlaylistManager results. Loaded or expanded playlists come back through
     * the manager's static current playlist, not through the intent; a missing saved playlist
     * triggers an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirotec.touba.Audio73878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the local playlist is replaced: the service counts as current
                // when it has no playlist or holds the same tracks as the old local list.
                boolean serviceCurrent = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Captured before the swap, so the loaded list takes the modes in effect now
                // rather than those it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio73878_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and state are carried over before the list view
                    // is rebuilt, so the rows show the right highlighted track.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now with current modes and index, is written back through
                    // the manager.
                    savePlaylistInService();

                    if (serviceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // As on service connect, a service paused on this playlist keeps the time
                    // display blinking after the swap.
                    if ((audioService != null) && isQueueActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.brirotec.touba.Audio73878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the manager is asked to build one from the resource
                // arrays; that reply arrives as PLAYLIST_EXPANDED.
                expandPlaylistInService();
            }
            else if ("com.brirotec.touba.Audio73878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a loaded playlist, except nothing is saved here, because the
                // expand request already asks the manager to save afterwards.
                boolean serviceCurrent = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio73878_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.brirotec.touba.Audio73878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brirotec.touba.Audio73878.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws otherwise.
                // Only an expansion error has an effect.
                String statusName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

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

    // Hands the newly loaded playlist to the service, carrying over the
    // service's current track when both lists hold the same tracks.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers assign the loaded list to the playlist field first, so the comparisons below all
        // look at the same object.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                // When the service list does not already match, the current index is carried over
                // only if both lists hold the same tracks; a list of other tracks returns early
                // and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only when it points at the item the
                    // service really has. Otherwise the service's current item is searched in the
                    // loaded list, first as an item, then by URI. Example: the service plays a URI
                    // found at position 4 of the loaded list, so index 4 is set.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist
                            .getItem(index), audioService.getCurrentItem())) {

                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = loadedPlaylist.indexOf(serviceItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's current index as it
                    // was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's playback state so its rows show the same
                // state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, so the service always ends up holding
            // the loaded list unless the early return fired.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the details dialog either way clears the flag so it is
                                // not refilled or saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // removes the dialog so the next request builds it anew. When no task is tracked,
                // cancelling does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The fields are filled only while the dialog is meant to be open; otherwise it keeps
            // its previous content.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // A missing or empty title is replaced by the track_has_no_title text; every
                    // other field is hidden instead.
                    titleView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Heading, divider line and text are shown or hidden together, so an empty field
                // leaves no gap. Album, year, Shoutcast and description follow the same pattern
                // below.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);

                        if (scrollView != null) {
                            // The restored scroll offset is applied in a posted runnable, after
                            // the new description text has been laid out, since the scroll view
                            // may not yet have its full height when the text is set.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The progress dialog fetches details for the pending item: Shoutcast metadata for
            // live streams, file tags for assets and other tracks. With no item it closes at once
            // and shows an error toast.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL last failed is not looked up again; it gets empty info at
                    // once. A null URL counts as not new.
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            public void onError(String url, int errorCode) {
                                // Only results -3 and -1 remember the URL; other failures are asked again.
                                if ((errorCode == -3) || (errorCode == -1)) {
                                    lastBadUrl = url;
                                }
                            }
                        };

                        // The task is tracked so cancelling the progress dialog or destroying the
                        // activity can cancel it.
                        MetadataFetchTask task = new MetadataFetchTask(listener);

                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                // The tag listener clears the tracked task right away, then posts the dialog
                // switch to mainHandler so it runs on the UI thread whatever thread delivers the
                // result.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // The file's tags, under the playlist's title.
                                    trackTitle = item.title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    // A new lookup starts the details at the top rather than at a
                                    // restored offset.
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String url = item.uri;
                        // The asset path is the playlist folder plus the item URI, or the URI
                        // alone when there is no folder. Example: folder "audio" and URI "a.mp3"
                        // give "audio/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String filePath = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;

                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor; that path drops the spinner and reports file not found.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(filePath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio73878.this,
                                            R.string.error_file_not_found, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets read their tags from the URI.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] {item.uri});
                return;
            }

            // No pending item, for example after a cancel, so the spinner is removed and an error
            // toast explains why no details appear.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio73878.this,
                                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(iconColor);
    }

    /**
     * Chooses the active color, either passed in or the toolbar theme's text color when -1,
     * derives the inactive one from the theme's secondary text color, and tints every control.
     * With -1 and no toolbar theme, the previous active color stays.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                activeIconColor = activeColor;
            }
        }
        else {
            activeIconColor = activeColor;
        }

        // The inactive color starts equal to the active one and is replaced only when a toolbar
        // theme exists.
        inactiveIconColor = activeIconColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(
                    this, theme), activeIconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }

        ImageView previousButton = (ImageView) findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // switch them to the active color when their mode is on.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView loopButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (loopButton != null) {
            loopButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if ((cacheService != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                    CacheItem cacheItem = cacheService.getItem(item.uri);
                    // Cache entries follow the item's copy: a downloaded copy offers play and
                    // delete, a queued or running download offers streaming and cancel, anything
                    // else offers stream, download-and-play and download.
                    if (cacheItem.downloaded) {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                    else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    // Pause and stop appear only for the row the service is on in this same
                    // playlist, and pause only while it plays.
                    if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService.isPlaying()) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                // Without an item at the position the menu gets a generic title but still offers
                // the sound and share entries below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, or when the
            // telephony service is unavailable.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73878_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private static String getEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the ads.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();

        // The content ad is reloaded after the base class reloads its own ads.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73878_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated root with the id from its own layout instead of the stub's
            // id.
            controlsStub.setInflatedId(-1);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button sends clicks to onClick, which tells them apart by view id.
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

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows never change the list's size, so the RecyclerView can skip relayout of the list
        // itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept from an earlier call if already set; -1 means not chosen yet.
        if (themeIndex == -1) {
            themeIndex = StationNames.getIndex(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a lookup was running, which counts as getting track info
            // even if the dialog flag was false.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The title line shows the restored text right away instead of waiting for the
            // service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        // Auto-play is read only on a fresh launch, so recreating the activity, for example after
        // rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not busy, an expandable playlist is loaded from the saved file, and
        // any other playlist is built directly from the resource arrays.
        if (!Audio73878_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73878_track_types, R.array.Audio73878_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Reload the saved playlist only if it is younger than a day,
                // unless track info is being restored.
                loadPlaylistWithMaxAge((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else {
                // Uses the same key, source and id as expandPlaylistInService, plus the current
                // modes, so both paths build playlists described the same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio73878/playlist_63";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio73878_track_files,
                        R.array.Audio73878_track_titles,
                        R.array.Audio73878_track_descriptions,
                        R.array.Audio73878_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy: a fresh start computes the flags itself, while a recreation
            // keeps the restored ones. A running expansion shows the spinner, deferred until the
            // menu exists if needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73878_track_types, R.array.Audio73878_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio73878_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, since the preference may change while the screen is hidden.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio73878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio73878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio73878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio73878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio73878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with any state already known, even before the service
        // connects.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list scroll position and playback state are written on every pause, so they are
        // ready for the next restoreListPosition.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio73878_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistInService();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio73878_PlaylistManager.isSaving(this)) {

            savePlaylistInService();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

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

    // == Context Menu ==========================================================

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int which = item.getItemId();

        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        // Track info: remembering the item and showing the progress dialog starts the lookup in
        // onPrepareDialog.
        if (group == 6) {
            // Track Info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(which);

                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
        }
        else {
            Intent intent = null;

            // Setting a sound first needs the write-settings permission, then storage permission.
            // Without the first, the type and position are kept and the user is sent to the system
            // settings screen.
            switch (group) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, which);
                        }
                        else {
                            requestWriteSettingsPermission(1, which);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, which);
                        }
                        else {
                            requestWriteSettingsPermission(2, which);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, which);
                        }
                        else {
                            requestWriteSettingsPermission(3, which);
                        }
                    }
                    break;

                case 4:
                    if (shareContextEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(which);

                            if (audioItem != null) {
                                // The share text names the chosen track, adding its URI for remote
                                // items.
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11: {
                    // Download the track, then play it.
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(which);

                        if ((pendingItem != null) && pendingItem.isDownloadable() && !pendingItem.type.isLiveStream()) {
                            // Separate request codes keep the play and load PendingIntents apart,
                            // so the system does not reuse one for the other.
                            int requestId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = pendingItem.title;

                            Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", which);
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                            // The play intent carries the playlist id, the manager prefix and a
                            // load intent for the saved playlist file; the title is added only
                            // when present.
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio73878_PlaylistManager.getPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio73878_PlaylistManager.createLoadIntent(this,
                                    "Audio73878_playlist.json");

                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent onDownloaded = PendingIntent.getService(this,
                                    requestId, playIntent, 0);

                            // A bound cache service takes the download directly; otherwise an
                            // explicit DOWNLOAD intent starts the service with the same auto-play
                            // intent.
                            if (onDownloaded != null) {
                                if (cacheService != null) {
                                    cacheService.download(pendingItem.uri, false, true, onDownloaded);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", pendingItem.uri);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", onDownloaded);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio73878_activity_title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                case 12: {
                    // Download only.
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(which);

                        // Download only: skipped for items that cannot be downloaded and for live
                        // streams. The service is started with a DOWNLOAD intent when not bound.
                        if ((cachedItem != null) && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", cachedItem.uri);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                            else {
                                cacheService.downloadFile(cachedItem.uri);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Cancel download.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem cachedItem = playlist.getItem(which);

                        if (cachedItem != null) {
                            cacheService.cancelDownload(cachedItem.uri);
                        }
                    }

                    break;
                }

                // Both the play-downloaded and play-stream entries call playTrackAt with the row
                // position.
                case 14:
                case 15:
                    playTrackAt(which);

                    getEventName();
                    getString(R.string.Audio73878_activity_title);
                    break;

                case 16: {
                    // Pause.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }

                    break;
                }

                case 17: {
                    // Stop.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }

                    break;
                }

                case 18: {
                    // Rewind.
                    if ((audioService != null) && (playlist != null)) {
                        boolean didChange = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(which), 0);
                            }
                            didChange = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(which), 0);
                            didChange = true;
                        }

                        if (didChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19: {
                    // Delete cached file.
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(which);

                        if (cachedItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", cachedItem.uri);

                                startService(deleteIntent);
                            }
                            else {
                                cacheService.deleteCachedFile(cachedItem.uri);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // The refresh may have started before the menu was created.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
                int checkedId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = submenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean wasHandled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt by the expansion.
                saveListState();

                expandPlaylistInService();

                getEventName();
                getString(R.string.Audio73878_activity_title);

                wasHandled = true;
                break;

            // Repeat changes need a playlist; without one the choice falls through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                    break;
                }
                wasHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                    break;
                }
                wasHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                    break;
                }
                wasHandled = false;
                break;

            case R.id.share: {
                // Share text comes first from the service's now-playing text plus the URI of a
                // remote current item, then from the local current item, and finally from the
                // station name.
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                wasHandled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                wasHandled = true;
                break;

            default:
                wasHandled = false;
                break;
        }

        // Unhandled choices, and those reported as not handled, go to the base class.
        return wasHandled || super.onOptionsItemSelected(item);
    }

    // Player ================================================================

    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getString(R.string.Audio73878_activity_title);
    }

    private void savePlaylistInService() {

        Intent intent = new Intent("com.brirotec.touba.Audio73878.PlaylistManager.action.SAVE", null,
                this, Audio73878_PlaylistManager.class);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73878_playlist.json");

        Audio73878_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // Asks the manager to load the saved playlist file with the given maximum age in
        // milliseconds; the result comes back as a LOADED or NOT_LOADED broadcast.
        Intent intent = new Intent("com.brirotec.touba.Audio73878.PlaylistManager.action.LOAD", null,
                this, Audio73878_PlaylistManager.class);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73878_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // == Playback UI ========================================================

    private void startRefreshAnimation() {
        // Replaces the refresh icon with the progress layout and clears the deferred flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // The menu is not created yet; start once it is.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Restores the normal refresh icon when the menu exists and clears any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Stops the blinking and leaves the current time visible, since the blinker could have stopped
     * on a hidden tick.
     */
    private void resetTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void expandPlaylistInService() {
        // Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
        // with the current modes is placed in the manager's slot first, the request asks for a
        // save afterwards, and the spinner starts.
        Intent intent = new Intent("com.brirotec.touba.Audio73878.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio73878_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio73878/playlist_63";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio73878_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73878_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73878_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73878_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73878_track_types);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio73878_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the scroll position, restarts the cache sync and then
     * performs any pending auto-play, but only while the service is stopped, or paused on another
     * playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio73878));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        if ((playlist != null) && (audioService != null)) {
            // The requested track is consumed even when it is not played. Example: AutoPlayTrack 3
            // with the service paused on this same playlist leaves playback alone and resets the
            // request to -1.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Nothing pending, so the method ends without touching the flags.
                if (!autoPlayPending) {
                    return;
                }

                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Private preferences shared by this class's mode getters and setters under a fixed name.
        return getSharedPreferences("com.brirotec.touba.AudioActivity", 0);
    }

    private Playlist.RepeatMode getRepeatMode() {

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

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            // The stored name must be a RepeatMode constant; valueOf throws otherwise. A missing
            // key gives OFF.
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }

        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            // A missing key gives SEQUENTIAL; a name that is no ShuffleMode constant makes valueOf
            // throw.
            String name = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            return Playlist.ShuffleMode.valueOf(name);
        }

        return null;
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // A sync still running is cancelled, so only the newest pass can refresh the rows.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    private void restoreListPosition() {

        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1)) {
                    requestStorageAndSetSound(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void saveListState() {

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
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isQueueActive() {
        // True only when the service is known, a playlist exists and the service holds the same
        // tracks; play/pause, seeking and broadcast handling all depend on it.
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the permission is granted at install, so no runtime check is needed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System
            .canWrite(this) : true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having a phone, so ringtone options stay
        // available.
        return (telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the service reports.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewUrl(String url) {
        // True for any non-null URL other than the last one whose metadata lookup failed.
        return (url != null) && !url.equals(lastBadUrl);
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText even when the view cannot be found, so later comparisons
        // still see it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {

        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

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
                    else {
                        if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                text = title;

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isQueueActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when no view is cached yet, nothing
                    // was shown, or no_track is shown, so error messages and deliberately blank
                    // titles survive a refresh.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();

                    // Position and duration of -1 show as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();

                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. A drag seeks the service only
                // while this playlist is active, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isQueueActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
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

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service holds this playlist, so another screen's
        // playback never shows a pause button here.
        playing = playing && isQueueActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
        // the active color, ALL_TRACKS the plain icon in the active color.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the drawable and
        // tints it active.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // A service list whose order already matches the local one is not shuffled again;
            // without a local playlist the service list is always shuffled.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private String getSoundTypeName(int type) {
        // Names a RingtoneManager sound type; any type other than ringtone, notification or alarm
        // throws IllegalArgumentException.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Stores the sound type and position, then asks the user to open the system write-settings
        // screen. Its result arrives in onActivityResult with request code 50; declining or
        // cancelling clears the stored request.
        pendingPermissionRequest = type;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void requestStorageAndSetSound(int type, int index) {
        // Stores the request, then checks storage permission. If missing, it explains first when
        // the system says so, or asks directly; the sound type doubles as the permission request
        // code so onRequestPermissionsResult knows which sound to set.
        pendingPermissionRequest = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio73878.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // Permission already held, so the sound is set at once and the stored request is cleared.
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

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    private void setAsSound(int index, int type) {
        // Sets the chosen track as a sound through SetRingtoneService, whose result comes back to
        // SetRingtoneReceiver. It refuses without mounted external storage, without a playlist or
        // valid item, for live streams, and for ringtones on devices without a phone.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }
                    else if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder travels with the item so the service can locate asset files the
                    // same way the track info lookup does.
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Fills the dialog fields from stream metadata. A non-empty song title goes under the
        // playlist title after a blank line, and the Shoutcast section lists status, listeners,
        // peak, maximum and bitrate on separate lines. Artist, album and year are always cleared.
        String shoutcastText;

        // ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
        // metadata.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String sep = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title
                        + sep
                        + sep
                        + info.getSongTitle();
            }
            else {
                trackTitle = item.title;
            }

            shoutcastText = getString((info.status != 0) ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + sep
                    + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + sep
                    + getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + sep
                    + getString(R.string.metadata_max_listeners,
                            info.maxListeners) + sep
                    + getString(R.string.metadata_bitrate,
                            info.bitrate);
        }
        else {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;

        trackArtist = "";
        trackAlbum = "";
        trackYear = "";

        trackDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the lookup state at once, then switches from the progress dialog to the details
        // dialog on the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    // Brings the cache states of the playlist items in line with the cached
    // files and the current playback state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity; set by syncCache before execute, and read for the playlist, both
         * services and the list view.
         */
        Audio73878 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed, so onPostExecute refreshes the rows only
            // when needed.
            Playlist playlist = activity.playlist;
            boolean didChange = false;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean keepEnabled = CacheSettings.isCacheEnabled();
                boolean queueDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used for the
                    // comparison item, so no row counts as current.
                    AudioItem serviceItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;

                            boolean isCurrent = item.isSameAs(serviceItem);

                            if (activity.cacheService.hasCacheEntry(fromUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUrl);

                                // A downloaded entry stays downloaded only while caching is
                                // enabled and its file exists; otherwise the flag is cleared.
                                // Example: the user deleted the file, so the row falls back to
                                // streaming.
                                if (cacheItem.downloaded) {
                                    if (!(keepEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(fromUrl, false);
                                        didChange = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fromUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    didChange = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued entries start downloading, except
                                // for items that cannot be downloaded and live streams.
                                if (queueDownloadEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING))
                                        && (!matchesService || !isCurrent)) {
                                    activity.cacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }

                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (matchesService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(fromUrl, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    didChange = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUrl, CacheItem.CacheState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled with the files;
                    // entries already consistent are skipped without counting as a change.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;

                            if (activity.cacheService.hasCacheEntry(fromUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUrl);

                                if (cacheItem.downloaded) {
                                    if (keepEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(fromUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fromUrl, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                didChange = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return didChange;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didChange = (Boolean) result;

            if (!isCancelled() && didChange && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service and starts the current index,
                    // or index 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getString(R.string.Audio73878_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isQueueActive()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Without an active service queue, previous and next only move the highlighted
                    // row; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isQueueActive()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void playTrackAt(int index) {
        // Selects the position, hands the playlist to the service and sends a play intent for that
        // index. When the service is not yet bound it binds with the same intent and leaves the UI
        // refresh to onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter; with no adapter or no item at that position nothing
        // is sent to the service.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next setTrackTitle call.
            trackTitleView = null;

            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }
}
