/*
 * Plays a playlist of tracks in a scrolling list with a footer of play, pause, previous, next,
 * shuffle, repeat and seek controls. Playback runs in a bound AudioService, and a bound
 * AudioCacheService handles downloads. Three local broadcast receivers turn player, ringtone and
 * playlist-manager results into screen updates. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved as a JSON file by Audio67588_PlaylistManager, which hands
 * each result back through its static current-playlist holder. Shuffle and repeat modes are kept
 * in shared preferences and applied to both the activity's list and the service's list. A
 * background CacheSyncTask lines cache entry states up with files on disk and with the player, and
 * a long-press menu offers track info, cache actions and setting a track as a ringtone after a
 * permission chain.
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

/**
 * Activity that plays the tracks of a playlist.
 */
public class Audio67588 extends AndromoActivity implements View.OnClickListener,
                                                           PlaylistAdapter.ContextMenuListener,
                                                           PlaylistAdapter.ItemClickListener {
    private static boolean enabled = true;

    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    // Used to restore list position
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveListPosition reads the first completely visible row from it and
     * restoreListPosition scrolls back to that row, so both do nothing before onCreate has run.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreate; onStart registers the receivers through it and onStop unregisters them, so
     * their broadcasts only reach this process and arrive on the main thread.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Each receiver field doubles as a flag: non-null means registered. onStart registers only
     * while the field is null, and onStop nulls it after unregistering, so repeated start and stop
     * pairs never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;

    /**
     * At most one sync pass is tracked: syncCache cancels the previous task before it starts a new
     * one, and onStop cancels and clears it.
     */
    private Audio67588.CacheSyncTask cacheSyncTask = null;

    // Receives broadcasted intents from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Delivered on the main thread through LocalBroadcastManager, so views are touched
         * directly. Every broadcast is dropped unless the bound service holds a playlist that
         * isSamePlaylist matches with this one; before binding, or before a playlist exists,
         * nothing on screen changes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI based on state
                String stateStr = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateStr);
                // Playing runs updateControls for duration, position and the progress ticker, then
                // shows the pause button. Paused shows the play button and blinks the time.
                // Stopped and Preparing both reset the bar and time to zero.
                switch (state) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast after a restart looks the
                        // view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it holds something other than the
                        // no-track text. When the screen already says there is no track, a stop
                        // keeps that message instead of turning it into an empty line.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text and the pause button before audio
                    // starts, and stops any blink left over from a pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Only state broadcasts redraw every row; position and text broadcasts touch the
                // footer alone.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's max, which updateControls
                    // takes from getDuration. A missing extra gives 0 and moves the bar to its
                    // start.
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track text
                String nowPlayingText = intent.getStringExtra(
                    "com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track string. Otherwise, when the service is
                // stopped and the title shows something other than that string, the new text is
                // replaced with an empty one. For example, a stopped player that sends "Song A"
                // while the title still reads "Song A" leaves the title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "com.brirotec.touba.extra.ERROR_MESSAGE");
                // An error message takes the place of the track title; a broadcast without a
                // message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results and tells the user of each.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The type defaults to TYPE_RINGTONE when the extra is missing. ringtoneTypeName throws
         * for any value other than the three RingtoneManager types it names.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, ringtoneTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, ringtoneTypeName(type)));
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces this activity's list, a missing or stale file starts
     * an expansion, and an expansion error stops the refresh spinner. Only PLAYLIST_LOADED writes
     * the list back to its file here; an expansion was already asked to save itself.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirotec.touba.Audio67588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the loaded playlist and use it
                boolean bindToPlayer = true;
                // Decided before playlist is overwritten, so the check compares the service's list
                // with the old one. bindToPlayer stays true only when the service is bound and
                // holds either no list or this same list. For example, a service busy with another
                // activity's list gives false, and that list is left alone.
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    bindToPlayer = false;
                }
                // Read before the swap: currentRepeatMode and currentShuffleMode fall back to the
                // current playlist's modes, which must still be the old list's and not the freshly
                // loaded one's.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager passes its result through a static holder rather than the intent. A
                // null result skips every step below, so the screen keeps its old list.
                Playlist loadedPlaylist = Audio67588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService may decline when the service holds a different
                    // playlist; it also carries the service's current track and playback state
                    // over to the new list.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateVisualsOnConnect();

                    // Stores the loaded list, with the repeat and shuffle modes just applied, back
                    // to the same JSON file through the manager.
                    savePlaylistFile();

                    // Hands the new object to the service when the decision above allowed it.
                    // startPosition is reset to 0, as at each place in this activity that calls
                    // setPlaylist.
                    if (bindToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A reload while paused on this list restarts the blinking time, since
                    // updateControls above only shows the play and pause buttons.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.brirotec.touba.Audio67588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                startExpandPlaylist();
            } else if ("com.brirotec.touba.Audio67588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the expanded playlist and use it
                boolean bindToPlayer = true;
                // Same decision as for a loaded list, again taken before playlist is replaced.
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    bindToPlayer = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio67588_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    // Unlike the loaded branch, no save follows here, because startExpandPlaylist
                    // asked the manager to save after expanding.
                    updateVisualsOnConnect();

                    if (bindToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not an expanded list arrived, so a null result
                // doesn't leave it turning.
                stopRefreshAnimation();
            } else if ("com.brirotec.touba.Audio67588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist is saved. Nothing to do
            } else if ("com.brirotec.touba.Audio67588.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
                // by stopping the spinner; other statuses are ignored.
                String statusKey = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    // Record operation that triggered the need for permission
    private int pendingType = -1;
    /**
     * -1 in both means no request is waiting. pendingType also serves as the permission request
     * code, so onRequestPermissionsResult can tell ringtone, notification and alarm requests apart
     * and then reads pendingTrack to know which track to use.
     */
    private int pendingTrack = -1;

    /**
     * Passed to StationNames.getName when a share finds no track text to send.
     */
    int stationIndex = -1;

    // For track information dialogs, retrieve asynchronous
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live ScrollView,
     * and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; while it is non-null the progress dialog starts a fetch
     * when prepared. It is saved as a Parcelable, so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Kept so the progress dialog's cancel and onDestroy can stop the fetch in flight.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should show. onPrepareDialog leaves the view untouched when it's
     * false, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled in by each onPrepareDialog call, since a managed
     * dialog is created once and then reused.
     */
    private View trackInfoView;
    /**
     * Holds the last URL whose metadata fetch reported reason -3 or -1. differsFromLastBad
     * compares against it, so that URL skips the fetch and gets empty info at once. A non-empty
     * result clears it, and it survives recreation under "LastBad7Html". volatile makes a write
     * from any thread visible to the next read.
     */
    volatile String lastBadHtml;

    // Operating mode
    private Playlist playlist;
    private PlaybackTimer playbackTimer;
    /**
     * True when the resource arrays describe a list the manager must expand. It decides whether
     * onCreate loads the JSON file, whether onStop saves it, and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    // Progress bar
    private ImageButton pauseButton;
    /**
     * Play and pause buttons are found lazily and cached; updatePlayPauseButtons keeps exactly one
     * of the two visible when both exist.
     */
    private ImageButton playButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, even when the view was missing. Several places compare it
     * with the no-track string to decide whether to overwrite the title, and it is saved across
     * recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Null until the options menu is built, and null when the refresh item is removed;
     * startRefreshAnimation then records its request instead.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made before the menu existed; onCreateOptionsMenu starts the spinner when
     * this is set. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the last one.
     */
    private Toast toast = null;

    /**
     * Starting values; applyColors(-1) at the end of onCreate replaces both from the toolbar
     * theme. Active tints the transport buttons and text, and inactive tints shuffle and repeat
     * while they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Footer background, set by applyColors(localColor, actionBarColor) when a local color is
     * given.
     */
    private int backgroundColor;

    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStart binds only when both are false, so a second start before the connection
     * doesn't bind again; onStop clears both only after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    private boolean autoPlayFirst;
    /**
     * Read from the "AutoPlayTrack" extra on a fresh launch only. refreshPlaylistView or
     * onServiceConnected consumes it and sets it back to -1, so the track is started at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Feature switches: each one hides its context menu entry, and the handler checks the same
     * switch again before acting. shareActionEnabled controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Toggled by the blink timer
    private boolean blinkOn = false;

    // Handler for managing various timers
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Builds "audio_event": toLowerCase turns "Audio" into "audio", and the suffix is appended.
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * When the refresh item exists, its icon is swapped for the progress layout now. Otherwise the
     * request is remembered; for example, an expansion started in onCreate runs before the menu is
     * inflated, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean progressAfterLoad = true;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressAfterLoad = false;
        }

        startProgressWhenReady = progressAfterLoad;
    }

    /**
     * Clears the pending request as well as the visible spinner, so a menu rebuilt after this
     * doesn't start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * A playing service only counts when it holds this activity's list. For example, while another
     * list plays, this screen still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Metadata listeners may call this from a worker thread, so the dialog work is posted to
     * handler, which was created on the main thread when the activity was constructed. Task and
     * pending item are cleared first, so a later progress-dialog prepare finds nothing to fetch.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        final AudioItem trackItem = item;
        final ShoutcastInfo streamInfo = info;

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);

                // With no metadata, the title is the item's own and the stream section is empty,
                // which onPrepareDialog hides. Otherwise a non-empty song title is added after a
                // blank line, for example "Radio X", a blank line, then "Song Y", and five status
                // lines are joined with the platform line separator.
                if (streamInfo == null || streamInfo == ShoutcastInfo.empty()) {
                    trackInfoTitle = trackItem.title;
                    trackInfoShoutcast = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    trackInfoTitle = (streamInfo.getSongTitle().length() > 0
                        ? trackItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : trackItem.title);
                    trackInfoShoutcast =
                        getString(streamInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) +
                        lineSeparator +
                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners) +
                        lineSeparator +
                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                        lineSeparator +
                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                        lineSeparator +
                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }
                // Streams have no artist, album or year here, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = trackItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                differsFromLastBad(trackItem.uri);
            }
        });
    }

    /**
     * Seeds the manager's static holder with a list built from the expander's key, source, modes
     * and id only. The intent then carries the resource array IDs, the file name and the save
     * flag. The manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until one of
     * them arrives.
     */
    private void startExpandPlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio67588.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio67588_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67588/playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        // The class name serves as playlist id, the same value onCreate gives a list built from
        // resources.
        expander.playlistId = getClass().getName();
        Audio67588_PlaylistManager.setCurrentPlaylist(expander.build());

        // Arrays are passed by resource ID, and the manager reads the files, titles, descriptions
        // and types from them.
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67588_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67588_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio67588_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67588_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67588_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /** Restarts the pass that lines the cache entries up with the files and the player. */
    private void syncCache() {
        // cancel(true) interrupts the old pass, and AsyncTask calls onCancelled instead of
        // onPostExecute for it, so a stale pass can't refresh the list. A new task is built
        // because an AsyncTask can execute only once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields from its background thread, so the reference must
        // be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * The first call creates the adapter; later calls swap its playlist. Scroll position and a
     * cache sync follow. Auto-play then needs both a playlist and a bound service, and an explicit
     * autoPlayTrack wins over autoPlayFirst.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, context-menu listener and click listener; rows use
            // this activity's own layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio67588);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by saveListPosition, then starts a cache pass over the new list.
        restoreListPosition();
        syncCache();

        // Without a list or service the auto-play values stay set, so onServiceConnected can act
        // on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Playback starts only when the service is stopped, or paused on a different list.
                // For example, a service paused on this same list isn't disturbed, yet
                // autoPlayTrack is still reset to -1.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Does nothing without a service or a new list.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // When the service holds no list, the new list is handed over unchanged. When it holds one
        // that doesn't match this activity's current list, the new list gets the service's track
        // index and state; a list that isn't even the same playlist stops the method, so the
        // service keeps its own.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Starts from the service list's current index. When that index is -1, or its item
                // differs from the item the service is actually on, the current item is looked up
                // in the new list, first as an item and then by URI. For example, a service on
                // "b.mp3" at index 3 whose refreshed list has it at 5 moves the new list to 5.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or out of range leaves the new list's own current index in place.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Carries the service's playback state over, so the list reports the same state as the
            // player.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * False for a null URL. Otherwise true unless the URL equals lastBadHtml, the last one whose
     * fetch failed with reason -3 or -1.
     */
    private boolean differsFromLastBad(String url) {
        if (url == null) {
            return false;
        }

        return !url.equals(lastBadHtml);
    }

    /**
     * A named preference file, separate from the per-activity file getPreferences uses. It holds
     * REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Uses the activity's own preference file; with nothing saved the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh. When no row is completely visible, NO_POSITION is
     * stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // Player state and current index are written next to the scroll position;
                    // commit writes them synchronously.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * "Playing" here means the service holds the same playlist, whether it plays, pauses or has
     * stopped. It is false before binding and before a list exists.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist audioServicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(audioServicePlaylist);
    }

    /**
     * The default string makes the result non-null whenever preferences exist, so
     * currentRepeatMode's fallbacks only apply when getPrefs gives null. A stored name that isn't
     * a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode ret;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * Same rules as savedRepeatMode, with SEQUENTIAL as the default under the key PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode ret;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            ret = null;
        }

        return ret;
    }

    /**
     * Order of lookup: saved preference, then this activity's list, then the service, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode ret = savedRepeatMode();

        // Nothing saved, so look up from playlist or service
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }

        return ret;
    }

    /**
     * Same order as currentRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode ret = savedShuffleMode();

        // Nothing saved, so look up from playlist or service
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return ret;
    }

    /**
     * Settings.System.canWrite exists from API 23; older releases get true, and the settings step
     * is skipped there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Records the operation first, because both the rationale dialog and the system prompt finish
     * later. With the permission already held, the ringtone is set at once and the pending values
     * are cleared. The request code is pendingType, one of the three ringtone groups.
     */
    private void ensureStoragePermission(int type, int trackOrStation) {
        pendingType = type;
        pendingTrack = trackOrStation;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // The system says a rationale should be shown, so the permission is only requested
            // after the user accepts a confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission. Cancel, or any other button, clears the
                        // pending operation so a later permission result can't act on it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(
                                    Audio67588.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancelled
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                // Back or an outside tap cancels the same way as the Cancel button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Only the three ringtone groups do anything here; any other type just clears the
                // pending values below.
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setRingtone(trackOrStation, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    setRingtone(trackOrStation, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    setRingtone(trackOrStation, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Always asks first. OK opens the system write-settings screen for this package, and
     * onActivityResult continues to the storage step when writing is then allowed.
     */
    private void ensureSettingsPermission(int type, int trackOrStation) {
        pendingType = type;
        pendingTrack = trackOrStation;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission for settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.brirotec.touba"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancelled
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            clickListener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(
        String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        builder
            .create()
            .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * SHUFFLE only tints the icon already set, while SEQUENTIAL and the default both reset the
     * shuffle icon and apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, and
     * ALL_TRACKS the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is found once and cached; onStop doesn't clear this cache, unlike the title and
     * seek bar.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Blinking may leave the time hidden, so stopping forces it visible again. Nothing changes
     * while the time view hasn't been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null &&
            currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; a read-only mount gives a different
     * state and so returns false.
     */
    private static boolean isExternalStorageMounted() {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            return true;
        }

        return false;
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE, and also true when no TelephonyManager is
     * returned. For example, a device without a phone radio reports NONE, so the ringtone entry is
     * hidden and refused.
     */
    private boolean isTelephonyAvailable() {
        boolean ret = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    ret = false;
                    break;
            }
        }

        return ret;
    }

    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and telephony for a ringtone. Only after all of them does SetRingtoneService start;
     * its outcome comes back to SetRingtoneReceiver as a toast.
     */
    private void setRingtone(int playlistTrack, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            // An out-of-range index leaves item null and gives the could-not-get-item toast.
            if (playlist.isValidIndex(playlistTrack)) {
                item = playlist.getItem(playlistTrack);
            }

            if (item != null) {
                // Live streams can't be stored as sounds. The ringtone type alone needs telephony;
                // notification and alarm sounds are still allowed without it.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Clicked item to play
    private void playTrack(int playlistTrack) {
        // The current index is set before the service gets the list, so the list already points at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(playlistTrack);
        }

        // The track is looked up through the adapter. When the adapter has no item, nothing is
        // sent, though the index above has already changed.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(playlistTrack);
        }
        if (track != null) {
            // Send the play intent directly to the AudioService
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Auto-play is switched off before the explicit play intent names the track with
                // TRACK_INDEX.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlistTrack);
                startService(intent);
                // updateControls treats a null title view as "title not loaded" and writes the
                // service's now-playing text, so nulling it here forces a fresh title.
                trackTitleView = null;
                // audioService stays set after onStop unbinds, so the service object can be
                // present while unbound; binding again here brings the connection back.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent,
                        audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // Reflects the current playback state in the controls
    private void updateControls() {
        // Re-found on every call, replacing any cached view; without a seek bar in the layout, no
        // control changes.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Controls are live only while the service holds this list; otherwise everything is reset
        // to the no-track look.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The max is the duration, so progress, seek positions and the time labels all
                // share one unit.
                seekBar.setMax(audioService.getDuration());

                // Set text if not yet loaded or have other text ready
                if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                // -1 means the position isn't known yet, so the bar and label show 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    setTotalTime(TimeFormatter.format(totalDuration));
                } else {
                    setTotalTime("0:00");
                }

                // Posts the first tick of progressUpdater, which reposts itself every 1000 ms
                // while playing.
                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not playing
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on every call. Only user drags seek, and only
            // while the service still holds this list; the time label follows the thumb either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        } else {
            // Clear progress bar and turn off playback controls
            seekBar.setEnabled(false);
            // Leaving the live branch also redraws all rows so per-track markers of the old player
            // state go away.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Refresh the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name, so the list travels through the manager's static
     * holder, set before the service starts. Completion comes back as PLAYLIST_SAVED, which the
     * receiver ignores.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.brirotec.touba.Audio67588.PlaylistManager.action.SAVE", null, this,
            Audio67588_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
            "Audio67588_playlist.json");
        Audio67588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state see the requested text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, with the URI added after a
     * space for remote items; without a title the URI is used alone. For example, title "Song",
     * artist "Band", no album and year "1999" gives "Song (Band, 1999)". The result is always
     * passed through the listening_to format.
     */
    private String nowPlayingText(AudioItem item) {
        String ret = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Commas go only between parts that exist, so album and year alone give "(Album,
                // 1999)", and year alone gives "(1999)".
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    ret = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    ret = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                ret = item.uri;
            }
        }

        return getString(R.string.listening_to, ret);
    }

    // Loads the saved playlist; the parameter is the maximum age in milliseconds.
    private void loadPlaylist(long refreshIntervalMs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
        // the receiver start an expansion.
        Intent intent = new Intent("com.brirotec.touba.Audio67588.PlaylistManager.action.LOAD", null, this,
            Audio67588_PlaylistManager.class);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67588_playlist.json");
        // onCreate passes a day when no track info is being restored and 0 otherwise; onRestart
        // passes a day.
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIntervalMs);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * False without the cache service or with a null or empty name; otherwise the service's path
     * is checked on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs on the main thread through View.postDelayed and stops rescheduling once the service
     * isn't playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getPosition();

            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                // ProgressBar clamps -1 to its minimum, so an unknown position still shows the bar
                // at its start.
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Check in again in 1 second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * onServiceConnected marks the binding, refreshes controls, restores blinking for a paused
     * list, reconciles the two playlists and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service whose get may give null; later steps
            // check audioService before using it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, gets this activity's list with
                // auto-play off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Activity has playlist, and service does not
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service holds the same playlist, adopt the service's copy
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // With the same playlist on both sides, the activity adopts the service's
                        // object, so index and order changes made by the player show here and in
                        // the adapter.
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // autoPlayTrack wins over autoPlayFirst, and both are consumed here so
                // refreshPlaylistView doesn't play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateVisualsOnConnect();
        }

        // Called when the service's process goes away, not on unbindService; audioService keeps
        // its old value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is reachable, it is told which files to use and a cache pass starts,
     * since CacheSyncTask does nothing while audioCacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio67588_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A lost cache service also drops playbackTimer.
            cacheBound = false;
            playbackTimer = null;
        }
    };

    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * again only while it's false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Set on connect and left in place by onStop, which only unbinds; onDestroy nulls it. A
     * non-null value therefore doesn't prove the service is still bound.
     */
    private AudioService audioService;

    /**
     * Each tick flips the current-time label between visible and invisible; blinkOn flips only
     * when that view exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * doInBackground lines the cache entries up with the files on disk and with the player, and
     * returns a Boolean that says whether any entry changed. onPostExecute redraws the list only
     * for a pass that changed something and wasn't cancelled. The activity's fields are read from
     * the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio67588 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean ret = false;

            // Needs both a playlist and the cache service; otherwise the pass returns false and
            // the list isn't redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service the pass also fixes play states and starts queued downloads;
                // without one it only fixes downloaded flags.
                if (activity.audioService != null) {
                    boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the lists differ, an empty item stands in for the service's item, so
                    // isSameAs can't match any row.
                    AudioItem serviceItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        // Checked once per item, so a cancel takes effect between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentServiceItem = item.isSameAs(serviceItem);
                        if (activity.audioCacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A downloaded entry whose file is gone, or any downloaded entry while
                            // the cache is disabled, loses its flag. For example, with the cache
                            // disabled fileExists is false for every item, so every downloaded
                            // flag is cleared.
                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    ret = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An entry in DOWNLOADED state without the flag gets the flag when
                                // its file exists, and falls back to NONE when it doesn't.
                                boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                ret = true;
                            }

                            // Look for queued items that we need to start downloading
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only with auto-download on, and
                            // only for downloadable, non-live items; ret isn't set, as the
                            // download changes the entry later.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !isCurrentServiceItem)) {
                                // Items showing as playing that are not the current service item
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                // Entries shown as playing or streaming that aren't the service's
                                // current item are marked STOPPED.
                                ret = true;
                            }
                        }

                        // The service's current item takes its state from the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other state the entry
                        // is left as it is.
                        if (playlistsMatch && isCurrentServiceItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setStatus(url, state);
                            ret = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are fixed, using the same rules
                    // as above.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // An entry already consistent with its file is skipped by continue, so
                            // ret becomes true only when a flag or state was written.
                            if (cacheItem.downloaded) {
                                boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            ret = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return ret;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled pass, or one that changed nothing, leaves the list as drawn.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 means the toolbar theme's text color, and any other value is used as given. The result
     * tints the transport buttons and the time and title text.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts as the active one and is replaced by the theme's secondary
        // text color when a toolbar theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; the indicator updates switch them to
        // active when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings both indicators in line with the modes currentShuffleMode and currentRepeatMode
     * report.
     */
    private void updateVisualsOnConnect() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    // AndromoActivity
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        // Have ad layout ready to show page specific ad
        LinearLayout adaptiveAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adaptiveAdLayout);
    }

    // UI/menu
    private static final int ACTIVITY_REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Returned by getActivityType.
     */
    private static final String EVENT = "Audio";

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Group IDs route each context item in onContextItemSelected, and the item ID carries the
     * track index. Groups 1 to 3 also serve as permission request codes, so they must stay
     * distinct and match the cases in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_SINGLE = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ALL = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_SINGLE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_SINGLE = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_SINGLE = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Routes footer clicks by view ID; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // The service is given this activity's list, replacing whatever it held, and told to play
        // the list's current index, or 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                eventKey();
                getString(R.string.Audio67588_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list, it moves to the previous track itself. Otherwise
            // only this list's current index moves, with no playback, and the rows are redrawn to
            // show the new current track.
            if (isPlayingCurrentPlaylist()) {
                // Let the service move
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // Use directly
                if (playlist != null) {
                    playlist.previous();

                    // Notify the adapter, because it might be showing this track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // Let the service move
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                // Use directly
                if (playlist != null) {
                    // MANUAL is the advance reason for a user-requested move.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Notify the adapter, because it might be showing this track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Just a binary toggle in device preferences
            Playlist.ShuffleMode mode = currentShuffleMode();
            // Shuffle is a two-way toggle, and every mode other than SEQUENTIAL switches it off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
            }
        }
    }

    /**
     * The mode is applied to both lists, the indicator is updated, the choice is saved under
     * PLAYLIST_MODE, and a non-empty toast text is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is reshuffled only when its order differs from this list's. For
        // example, when both refer to the same object, the shuffle above already changed it and
        // hasSameOrder keeps it from being shuffled twice.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without this activity's list there is nothing to compare with, so the service's
                // list is reshuffled.
                boolean differentList = true;
                if (playlist != null) {
                    differentList = !servicePlaylist.hasSameOrder(playlist);
                }
                if (differentList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service, this list, the indicator and the REPEAT_MODE preference are all updated, so
     * currentRepeatMode reads the new mode back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return EVENT;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio67588_activity_title);
    }

    /**
     * A local color of -1 leaves the footer background as it is; the action bar color always goes
     * on to applyColors.
     */
    @Override
    protected final void applyColors(int localColor, int actionBarColor) {
        if (localColor != -1) {
            backgroundColor = localColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            // Sets the background color of the footer
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
        }

        applyColors(actionBarColor);
    }

    /**
     * Order matters: the controls stub is inflated before its buttons are looked up. Saved state
     * is restored next. The playlist is then built or requested, and colors are applied last so
     * they reach the views just created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio67588_activity_title);

        // With NO_ID, the inflated root keeps whatever ID its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the on-click listener for playback controls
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

        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, as the next call uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Saved track-info fields bring the dialog back, and the spinner and menu flags carry over
        // to the next menu build.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as restoring track info, so the file load below
            // is given a maximum age of 0.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation doesn't start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Load/expand playlist
        if (!Audio67588_PlaylistManager.isLoading(this)) {
            // Runs only when the manager isn't already loading, for example after recreation
            // during a load.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio67588_track_types, R.array.Audio67588_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a day-old playlist, unless track info is being restored
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as startExpandPlaylist, so both paths describe the same playlist.
                expander.key = "Audio67588/playlist_18";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                    R.array.Audio67588_track_files,
                    R.array.Audio67588_track_titles,
                    R.array.Audio67588_track_descriptions,
                    R.array.Audio67588_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = currentShuffleMode();
                loaded.repeatMode = currentRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                // The service may not be bound yet, so any auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // Loading playlist
            if (savedInstanceState == null) {
                // On a fresh launch during a running load, the flags are recomputed; after
                // recreation they come from the saved state instead.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio67588_track_types, R.array.Audio67588_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running keeps its spinner after recreation.
            if (Audio67588_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make sure volume is controlled by music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Have ad layout ready to show page specific ad
        LinearLayout adaptiveAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adaptiveAdLayout);

        // Remember the display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may give null, in which case rotation keeps -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * The request code is the pendingType passed by ensureStoragePermission. Denial, or an empty
     * result from an interrupted prompt, sets nothing, and the pending values are cleared on every
     * path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * The result code is ignored; canWriteSettings is checked again instead. With writing allowed
     * and an operation pending, the storage step follows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_CODE_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        ensureStoragePermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item ID is the track index given to menu.add; -1 and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackOrStation = item.getItemId();

        if (trackOrStation == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Writing settings comes first, then storage; both steps end in setRingtone.
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, trackOrStation);
                    } else {
                        ensureSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, trackOrStation);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackOrStation);
                    } else {
                        ensureSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackOrStation);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackOrStation);
                    } else {
                        ensureSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, trackOrStation);
                    }
                }
                break;
            // The share text comes from the selected track rather than the current one.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackOrStation);
                        if (selectedItem != null) {
                            final String shareText = nowPlayingText(selectedItem);
                            String sharePrompt;
                            if (shareText.length() == 0) {
                                sharePrompt = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            } else {
                                sharePrompt = shareText;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The progress dialog's prepare step starts the fetch for pendingItem.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackOrStation);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Builds a PLAY intent for the service and wraps it in a PendingIntent, which the
            // cache service fires once the download finishes. The intent carries the playlist id,
            // the manager prefix, a non-empty title and a PendingIntent that loads the playlist
            // file.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackOrStation);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator. With flags
                        // 0, an equal intent under the same code would return the existing
                        // PendingIntent with its old extras.
                        int pendingIntentCode = IdGenerator.next();
                        final Playlist startPlaylist = playlist;
                        String name = selectedItem.title;
                        Intent intent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackOrStation);
                        intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (startPlaylist != null) {
                            intent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", startPlaylist.id);
                        }
                        intent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio67588_PlaylistManager.getPrefix());

                        if (name != null && !name.isEmpty()) {
                            intent.putExtra("com.brirotec.touba.extra.TITLE", name);
                        }

                        Intent loadIntent = Audio67588_PlaylistManager.createLoadIntent(this,
                            "Audio67588_playlist.json");
                        intent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with auto-play extras starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            eventKey();
                            getString(R.string.Audio67588_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same checks as download-and-play, but without auto-play.
            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackOrStation);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service.
            case CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackOrStation);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Deleting uses the bound service when present, otherwise a DELETE intent.
            case CONTEXT_MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackOrStation);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY_SINGLE:
                // Fall-through intended
            case CONTEXT_MENU_GROUP_PLAY_ALL:
                playTrack(trackOrStation);
                eventKey();
                getString(R.string.Audio67588_activity_title);
                break;
            // Pause and stop act only when the track is the service's current one in this list.
            case CONTEXT_MENU_GROUP_PAUSE_SINGLE:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackOrStation)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_SINGLE:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackOrStation)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The current track is also sought back to 0. Any other track only has its stored
            // progress reset, which needs the cache service. Rows are redrawn once something
            // changed.
            case CONTEXT_MENU_GROUP_RESET_SINGLE:
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackOrStation)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackOrStation), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackOrStation), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        // Notify the adapter, because it might be showing this track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    // Called on long press
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index adds no entries and no header at all.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // A null item at a valid index gets a generic header and only the ringtone, sound and
        // share entries.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            // Cache entries follow the item's copy: play or delete it, cancel it while it
            // downloads, otherwise stream or download it.
            if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Entries depend on the cache: a downloaded copy offers play and delete, a queued
                // or downloading one offers stream and cancel, and otherwise stream,
                // download-and-play and download are offered.
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                if (cacheItem.downloaded) {
                    menu.add(CONTEXT_MENU_GROUP_PLAY_SINGLE, trackIndex, 0, R.string.audio_context_menu_play);
                    menu.add(CONTEXT_MENU_GROUP_CACHE_DELETE, trackIndex, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_PLAY_ALL, trackIndex, 0, R.string.audio_context_menu_play_stream);
                    menu.add(CONTEXT_MENU_GROUP_CACHE_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CONTEXT_MENU_GROUP_PLAY_ALL, trackIndex, 0, R.string.audio_context_menu_play_stream);
                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                }
                // Pause appears only while playing; stop appears whenever this is the service's
                // current track.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    if (audioService.isPlaying())
                        menu.add(CONTEXT_MENU_GROUP_PAUSE_SINGLE, trackIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(CONTEXT_MENU_GROUP_STOP_SINGLE, trackIndex, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered for every downloadable, non-live track.
                menu.add(CONTEXT_MENU_GROUP_RESET_SINGLE, trackIndex, 0, R.string.audio_context_menu_rewind);
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without telephony, the ringtone entry is hidden, matching the check in setRingtone.
        if (ringtoneEnabled && isTelephonyAvailable()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    // Called on short press
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes such as -1 are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        eventKey();
        getString(R.string.Audio67588_activity_title);
    }

    /**
     * Managed-dialog IDs: each dialog is created once and reused until removeDialog drops it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * The info dialog keeps its inflated view, which onPrepareDialog refills each time. The
     * progress dialog is removed after each use, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so recreation doesn't
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back on the progress dialog cancels the fetch and the pending item; with no task
                // running, the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * onPrepareDialog runs on every showDialog, so the info dialog is refilled and the progress
     * dialog starts a new fetch each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // A dialog restored by the system after the user closed it isn't filled in.
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView == null) {
                    return;
                }

                // An empty or null title shows the no-title string.
                String titleText = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText = trackInfoTitle;
                }
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(titleText);
                }

                View view;
                TextView textView;

                // Each section (heading, divider and text) shows only when its text is non-empty;
                // otherwise all three are gone.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description has its
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Without an item there is nothing to fetch. Removal is posted, so it happens
                // after showDialog has finished.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                    return;
                }

                final AudioItem item = pendingItem;

                // Live streams get metadata through MetadataFetchTask; other items go to an asset
                // or remote info task.
                if (item.type.isLiveStream()) {
                    // A URL that last failed with reason -3 or -1 skips the fetch and shows empty
                    // info at once.
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                if (info != ShoutcastInfo.empty())
                                    lastBadHtml = null;

                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int reason) {
                                // Only reasons -3 and -1 record the URL; the empty info follows.
                                if (reason == -3 || reason == -1)
                                    lastBadHtml = url;
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                // Called with the tag values. The dialog work is posted to the main thread, and an
                // empty title falls back to the item's title.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                                            final String year) {
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);

                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened through a file descriptor, with the path prefixed by the
                // playlist folder when that folder is non-empty.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String assetFilename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetFilename = folder + "/" + assetFilename;
                        }
                        // openFd throws for a missing asset, and also for an asset stored
                        // compressed in the package.
                        AssetFileDescriptor fd = getAssets().openFd(assetFilename);
                        task.execute(fd);
                        return;
                    } catch (IOException e) {
                        // On failure the dialog still opens, with the item's own title and
                        // description only.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Remaining items are read by URI through StreamInfoTask.
                StreamInfoTask remoteTask = new StreamInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                break;
        }
    }

    /**
     * State is restored in onCreate; this only calls the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the player and cache services, registers the three receivers, and refreshes the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with BIND_AUTO_CREATE creates the service when it isn't running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(startIntent,
                audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists only the five actions AudioServiceReceiver handles; the other two
        // filters do the same for their receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brirotec.touba.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brirotec.touba.Audio67588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio67588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio67588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio67588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio67588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When audioService is still set from an earlier start, its state shows at once; otherwise
        // the controls show no track until onServiceConnected refreshes them.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * The dialog's scroll is read from the live view only while the dialog shows; otherwise the
     * last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable list unless the manager is already saving, then cancels the cache pass,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio67588_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Stopping also clears the deferred spinner request.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // The only place the service reference is cleared.
        audioService = null;

        super.onDestroy();
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item is kept only for
     * expandable lists, and a deferred spinner request starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class's createOptionsMenu result for the inflated menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int resId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            // The scroll position is saved first, so the list returns to it after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();

                startExpandPlaylist();
                eventKey();
                getString(R.string.Audio67588_activity_title);
                ret = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;
            }
            case R.id.share:
                // Shares the service's now-playing text, with the URI added for remote items;
                // without a service track, this list's current item is used. When both give
                // nothing, a station-name line is sent.
                String statusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusText = nowPlayingText(playlist.getCurrentItem());
                }
                // An empty text at this point gets the station-name fallback.
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                ret = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            // Shuffle items leave ret false, so the base class also sees them after the mode
            // changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items act, and count as handled, only while a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Expandable lists check the manager's saved status on return: an expanded list is expanded
     * again, and a saved one is loaded if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio67588_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 is 86,400,000 ms, the same one-day limit onCreate uses.
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
