/*
 * Shows an audio playlist, built from the Audio67587 track resource arrays or loaded from a saved
 * file, beside player controls, and drives a bound AudioService through start intents.
 * Audio67587_PlaylistManager, the player and the ringtone service answer with local broadcasts,
 * which the inner receivers turn into UI updates. onStart binds the player and cache services and
 * registers the receivers. onStop saves, cancels cache syncing, unbinds and unregisters, so
 * audioService and cacheService may be null in any callback. When the service already holds the
 * same playlist, the activity adopts that object so both share the current index and the modes.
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
 * Acts as the click listener for its own control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so row taps and row menus come back here carrying the row's track
 * index.
 */
public class Audio67587 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Mirrors the player's broadcasts into the controls. onStart registers it and onStop
     * unregisters it, so it only runs while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service's playlist is this activity's
            // playlist, so another playlist's progress, titles or errors never show here. An
            // unbound service fails the same check.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    case Playing:

                        // Playing: re-reads duration and position and shows the pause button.
                        // startTitleBlink stops the blinker so the current time stays visible.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        break;

                    case Preparing:

                        // Preparing: the service may already know the new track's text. Position
                        // and time reset to zero until playback starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:

                        // onStop clears seekBar, and this state can arrive before refreshPlayerUi
                        // has looked it up again, so it is looked up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // A stopped player blanks the title unless the title already shows the
                        // no-track text; that text is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Paused:

                        // Paused: only the buttons change and the current time starts blinking.
                        // The seek bar keeps its last position.
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                }

                // Rows draw the playing or paused track differently, so every state change
                // repaints the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position uses the same units as the seek bar's max, which
                    // refreshPlayerUi sets from getDuration. TimeFormatter turns it into the time
                    // text.
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track string. A real text that arrives while the
                // player is stopped becomes empty unless no-track is already shown, which matches
                // the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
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
     * Reports the outcome of SetRingtoneService in a toast that names the sound type. The type
     * extra defaults to ringtone, and getRingtoneTypeName throws for any value other than the
     * three RingtoneManager types.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getRingtoneTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getRingtoneTypeName(type)));
            }
        }
    }

    /**
     * Receives the playlist manager's results. The manager hands playlists over through its static
     * getCurrentPlaylist rather than in the intent, so the broadcast only says which step
     * finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and either has no playlist or holds the same one.
                // Example: an unbound service gives false, a bound service with no playlist gives
                // true, and a service playing another playlist gives false.
                boolean samePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read before the playlist field is replaced, because getShuffleMode
                // and getRepeatMode can fall back on it. The new playlist then keeps the user's
                // modes instead of the loaded ones.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio67587_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Lets the service carry its current track and state over to the reloaded
                    // list. That method decides when the service keeps a playlist of another
                    // identity.
                    replaceOrRemovePreviousPlaylist(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the reloaded list back so the saved file carries the modes kept
                    // above.
                    savePlaylist();

                    // The service gets this object again with its start position reset to zero,
                    // but only when it held this playlist or none.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // refreshPlayerUi does not start the blinker, so a paused player of this
                    // playlist gets its blinking time back here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resources by
                // expanding. The answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if ("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load with two differences: nothing is saved here, because the
                // expand request already asks the manager to save, and the player UI is not
                // refreshed.
                boolean samePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio67587_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    replaceOrRemovePreviousPlaylist(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back, so a finished expansion never
                // leaves it running.
                stopRefreshSpinner();

            } else if ("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field; the field keeps the track title.
                String statusText = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // Only ERROR_EXPANDING needs handling: it stops the spinner that
                    // expandPlaylist started. valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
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

    /**
     * Reconciles each track's cache entry with the files on disk and with the player, off the UI
     * thread, and repaints the list if any entry changed. syncCache must set the activity field
     * before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Audio67587 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean listNeedsRepaint = false;

            // With no playlist or no cache service there is nothing to reconcile, and the task
            // reports no repaint.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean doDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // sounding. When it does not, an empty item stands in for the current one, so
                    // the per-track comparison still has a value.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int LENGTH = activity.playlist.size();
                    // The cancel check on every pass lets syncCache or onStop stop an older run
                    // between items.
                    for (int i = 0; i < LENGTH && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean trackIsPlaying = item.isSameAs(currentItem);

                        if (activity.cacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // An entry can carry the downloaded flag or the DOWNLOADED state. Both
                            // are checked against the disk and the cache setting: a flagged entry
                            // whose file is missing, or whose cache is off, loses the flag.
                            if (cacheItem.downloaded) {
                                // Marked as downloaded: clear the mark if the file can't be used
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    listNeedsRepaint = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // The state says DOWNLOADED but the flag is not set. A usable file
                                // sets the flag; otherwise the entry drops back to NONE. Either
                                // way the row changes.
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                listNeedsRepaint = true;
                            }

                            // Check if download should be resumed
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // A queued entry resumes downloading only when auto download is on and
                            // the track is downloadable and not a live stream. A playing or
                            // streaming entry whose track is no longer the service's current one
                            // becomes STOPPED.
                            if (doDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !trackIsPlaying)) {
                                // Song that was playing/streaming is stopped now
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                listNeedsRepaint = true;
                            }
                        }

                        // Check if current item needs repainting
                        if (isPlaying && trackIsPlaying) {
                            // For the track the service is on, the status follows the player:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                            } else {
                                // Neither playing nor paused, for example stopped: the status is
                                // left as set above and no repaint is asked for.
                                continue;
                            }

                            listNeedsRepaint = true;
                        }
                    }

                } else {
                    // Without a player only the file checks apply. Play states stay as they are
                    // until the service is bound.
                    final int LENGTH = activity.playlist.size();
                    for (int i = 0; i < LENGTH && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.cacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    // The flag is set and the file is present, so the entry is
                                    // already right and needs no repaint.
                                    continue;
                                }

                                activity.cacheService.setDownloaded(uri, false);

                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    // Neither flagged nor in the DOWNLOADED state, so there is
                                    // nothing to reconcile for this entry.
                                    continue;
                                }

                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            listNeedsRepaint = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Autoboxed to a Boolean, which onPostExecute casts back.
            return listNeedsRepaint;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean repaint = (Boolean)result;

            // Runs on the UI thread. A cancelled run repaints nothing, and recyclerView is checked
            // for null before use.
            if (!isCancelled() && repaint && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Station id passed to StationNames.getName for the share-text fallback; it stays -1 as set
     * here.
     */
    int sourceId = -1;

    private static boolean firstLaunch = true;
    /**
     * Static, so one ad gate serves every instance of this activity; shouldShowAds asks it.
     */
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();

    private int barColor;
    /**
     * Control colors until applyThemeColors, called from onCreate and applyColors, replaces them.
     * The primary color tints buttons and texts; the secondary color tints the inactive shuffle
     * and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Display rotation captured in onCreate; it stays -1 until then.
     */
    private int rotation = -1;

    /**
     * When set, the next service connection or adapter setup plays the first track and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources need expanding by the playlist manager. It decides the refresh
     * in onRestart and the save in onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when a configuration change retains state; cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only then, and
     * onSaveInstanceState saves its scroll only then.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * applies it once the item is there.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Address of the last live stream whose metadata fetch failed with error -1 or -3. isNewHtml
     * refuses to fetch that address again, and the value is saved across recreation.
     */
    volatile String lastBadHtml;

    private View trackInfoView;
    /**
     * Values shown in the track info dialog. They are set just before showDialog and saved across
     * recreation, so the reopened dialog shows the same text and scroll.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private Playlist playlist;
    /**
     * Track whose info is being fetched while the loading dialog is up; cleared when a result or
     * an error arrives.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. It is cancelled when the loading dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. The service
     * connection or setupRecyclerAdapter consumes it once.
     */
    private int autoPlayIndex = -1;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no-track string to decide whether the service's title may replace it.
     */
    private String statusText;
    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    /**
     * Ringtone request waiting for a permission: the codes 1, 2 and 3 and the track index. Both go
     * back to -1 when the request ends, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private Toast toast = null;

    /**
     * serviceBound turns true on connection. bindPending stops onStart or playTrack from calling
     * bindService a second time while a bind is in progress.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * All true here. They gate both the context menu entries and their handlers.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenuItem = true;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    /**
     * Bound cache service, set on connection and null before that. The menu handlers then fall
     * back on start intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one sync task runs, because syncCache cancels the previous one.
     */
    private CacheSyncTask syncTask;

    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current time between visible and invisible. titleBlinkOn starts false,
     * so the first tick hides the time, the second shows it, and so on.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and the time text to the player's position once a second while it plays.
     * Once the player stops playing, it no longer reposts itself. A position of -1 shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));

                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };
    private PlaybackTimer infoLoader;

    /**
     * Connection to AudioService. Besides setting the field, it syncs the playlists and consumes
     * any pending auto play, since both need the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may return null, so everything below checks audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // Blink the time while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Sync playlists
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service may hold a non-empty playlist. If it is this one, the activity
                // adopts the service's object so both share the index and the modes. If it is
                // another one, both are left as they are. With no playlist or an empty one, the
                // service gets ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of this playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter keeps its own playlist reference, so it is switched to the
                        // adopted object too.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto play waits for the service. An index from the launch intent wins over the
                // pending first-track play, and each is cleared so a later reconnection does not
                // play again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after binding, because the modes can fall back on the
            // service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The cache data file is selected before prefetching.
     * syncCache runs only after cacheService is set, since the sync task needs it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio67587_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Shows the progress view in the refresh item. When the menu is not built yet, refreshSpinning
     * stays true so onCreateOptionsMenu calls this again; once the view is applied, the flag is
     * false.
     */
    private void toggleRefreshSpinner() {
        boolean spinnerPending = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            spinnerPending = false;
        }

        refreshSpinning = spinnerPending;
    }

    /**
     * Puts the refresh item back to its plain icon and drops any pending spin request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshSpinning = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. Only a bound service
     * holding this playlist fills them in; otherwise everything resets to zero and the no-track
     * title.
     */
    private void refreshPlayerUi() {
        // Looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so positions from the service
                    // map straight onto progress.
                    seekBar.setMax(audioService.getDuration());

                    // Take the title from the service while no track title is shown
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet; the progress then shows 0 and the
                    // time shows 0:00. The duration below follows the same rule.
                    int position = audioService.getPosition();
                    String formattedPosition = "0:00";

                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPosition = TimeFormatter.format(position);

                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(formattedPosition);

                    position = audioService.getDuration();
                    formattedPosition = "0:00";

                    if (position != -1) {
                        formattedPosition = TimeFormatter.format(position);
                    }

                    setTotalTimeText(formattedPosition);

                    // The updater only starts while audio plays, and from there it reposts itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each refresh. A user drag seeks only
                // while this playlist plays, but the time text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set play/pause
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Reset UI
                seekBar.setEnabled(false);
                // There is no service, or it plays another playlist, so the controls show nothing
                // playing and the list repaints to clear any playing row.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one track. It takes the title, then whichever of artist, album and
     * year are present in brackets, then the address for remote items; without a title it takes
     * only the address. Example: title Song, artist A, no album, year 1999, local item gives Song
     * (A, 1999); a remote item adds a space and its uri. The result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }

            } else {
                // No title: the address alone, or empty text when the address is missing too.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Plays one track. It moves the playlist cursor, hands the playlist to the service and sends a
     * play intent carrying the index. Nothing is sent when the adapter has no item at that index
     * or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        Intent intent;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            // The item comes from the adapter, whose playlist may be the service's object adopted
            // in onServiceConnected.
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When unbound, it binds with the same intent and lets onServiceConnected refresh the
            // UI; when bound, it refreshes now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(textResId);
    }

    /**
     * Checks whether the service's playlist has the same identity as ours, whether or not audio is
     * sounding.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the player is playing and the service holds this playlist;
        // otherwise play shows. The buttons are looked up lazily.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        // Update play button UI
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button UI
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's, shuffling when it
     * is turned on. It then stores the mode in preferences and toasts the message, if there is
     * one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        // Set mode in currently-set playlist
        Playlist playingPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set mode in playing playlist
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }

        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the service's playlist only when its order differs
                // from ours, or when the activity has no playlist.
                if (playlist == null || !playingPlaylist.hasSameOrder(playlist)) {
                    playingPlaylist.shuffle();
                }
            }
        }

        // Persist mode
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE, which getSavedShuffleMode reads first. A stored mode
        // therefore overrides the playlist's own mode.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SHUFFLE only retints the button in the primary color and keeps its current drawable. The
     * other cases reset it to the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the player and to the activity's playlist, stores it under
     * REPEAT_MODE and toasts the message, if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // Set mode in the player
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set mode in the current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Persist mode
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color. ONE_TRACK uses the repeat-one icon,
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one already showing instead
     * of queueing another. An empty or null message shows nothing.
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
     * Stops the blinker and makes the current time visible. It does nothing until currentTimeView
     * has been looked up.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the track as ringtone, notification or alarm sound once storage write permission is
     * granted. Without the permission, the request code and track wait in the pending fields while
     * a rationale dialog or the system prompt runs, and onRequestPermissionsResult finishes the
     * job.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK requests the permission with the pending code, so the result handler receives
                // 1, 2 or 3. Cancel or dismissing clears the pending request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio67587.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
            return;
        }

        // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
        switch (requestCode) {
            case 1:
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared after a direct run, so a later permission result cannot repeat it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6.0, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean value = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            value = Settings.System.canWrite(this);
        }

        return value;
    }

    /**
     * Without a TelephonyManager the device counts as having telephony; otherwise any phone type
     * except NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean value = true;

        if (telephonyManager != null) {
            value = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return value;
    }

    /**
     * Asks the user to allow writing system settings by opening the system screen for this package
     * with request code 50. onActivityResult checks the grant and resumes the pending ringtone
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brirotec.touba"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Clear pending context-menu item
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Checks, in order: mounted storage, a playlist, a valid index, a track that is not a live
     * stream, and telephony for ringtones. The first failure is toasted. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and SetRingtoneReceiver
     * reports the result.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            final int ERROR_TOAST_DURATION = Toast.LENGTH_LONG;

            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            ERROR_TOAST_DURATION).show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, ERROR_TOAST_DURATION).show();
                    } else {
                        // Send the audio item to set as ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, ERROR_TOAST_DURATION).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, ERROR_TOAST_DURATION).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist, which must be set
     * before the service starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio67587.PlaylistManager.action.SAVE", null, this,
                Audio67587_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67587_playlist.json");
        Audio67587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist if it is no older than the given age. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.brirotec.touba.Audio67587.PlaylistManager.action.LOAD", null, this,
                Audio67587_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67587_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * statusText is stored first, so comparisons with the no-track string work even without a
     * view.
     */
    private void setTrackTitle(String statusMessage) {
        statusText = statusMessage;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusMessage);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by button id. Back or a touch outside
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * -1 means no color was given, so the primary color becomes the contrast of the toolbar
     * theme's color. The secondary color blends the theme color with the primary, or equals the
     * primary when the theme has no toolbar attribute. The primary tints play, pause, prev, next
     * and the texts; the secondary tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        // Apply primary color
        if (color != -1) {
            primaryColor = color;

        } else {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                primaryColor = ThemeUtils.getThemeColor(this, resId);
                primaryColor = ThemeUtils.getContrastColor(primaryColor);
            }
        }

        secondaryColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, resId);
            secondaryColor = ThemeUtils.blendColor(themeColor, primaryColor);
        }

        // Apply theme to buttons and text
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    static private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static private String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Starts rebuilding the playlist from the track resource arrays. An empty expander playlist
     * with the key, the current modes and the activity id goes to the manager first; the intent
     * then names the arrays and asks for a save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio67587.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio67587_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67587/playlist_17";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio67587_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67587_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67587_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67587_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67587_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67587_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        toggleRefreshSpinner();
    }

    /**
     * Puts the playlist into the list: the first call creates the adapter, later calls only swap
     * its playlist. It restores the scroll position and restarts cache syncing, then runs auto
     * play if the service is stopped or paused on another playlist.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Create and set new adapter
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio67587);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        // Auto-play only if not already playing the same thing
        if (playlist == null || audioService == null) {
            return;
        }

        // Example: launch index 3 arrives while the service plays another playlist. Nothing plays,
        // but the index is still cleared so it cannot fire later. autoPlayPending is cleared only
        // when it was examined.
        if (autoPlayIndex >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;

        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Hands the service the new playlist while keeping what it plays. When the service's playlist
     * does not match ours but has the same identity, the playing track's index is found in the new
     * list. A playlist of another identity stops the handover. The service's state is copied onto
     * the new playlist.
     */
    private void replaceOrRemovePreviousPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null) {
                Playlist.sync();

                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track that is playing selected in the new playlist
                    int index = playingPlaylist.getCurrentIndex();

                    // The old index is kept only while it still points at the item the service
                    // plays. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri, giving -1 when it is absent.
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without the cache service or a file name; otherwise, whether the service's path for
     * that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The modes live in this named preferences file, while the list position lives in
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved shuffle mode, else the playlist's or the player's
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        // The saved value wins whenever preferences exist, since SEQUENTIAL is the stored default.
        // The playlist's and the player's modes are used only if getSharedPreferences returns
        // null.
        mode = getSavedShuffleMode();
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
     * Same lookup as getShuffleMode: the stored REPEAT_MODE, with OFF as its default, wins
     * whenever preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        mode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // cancel(true) also interrupts the old run, which stops at its next item check. The new
        // task needs its activity set before execute.
        if (syncTask != null)
            syncTask.cancel(true);
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Scrolls to the saved first visible row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Persist currently-set playlist
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the static gate with the fixed key none.
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * backColor -1 leaves the control bar as it is. foreColor -1 makes applyThemeColors derive the
     * colors from the theme.
     */
    @Override
    protected final void applyColors(int backColor, int foreColor) {
        if (backColor != -1) {
            barColor = backColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(barColor);
            }
        }

        applyThemeColors(foreColor);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio67587_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Reloads the content ad into its layout after the base class has reloaded its ads.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 returns from the write settings screen. With the grant, the pending ringtone
     * request resumes through the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }

                } else {
                    // Clear pending context-menu item
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as start intents. Prev
     * and next do too when the service plays this playlist; otherwise they only move our
     * playlist's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        Intent intent;

        if (viewId == R.id.play) {

            // Play gives the service our playlist and starts from its current index, or from 0
            // without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio67587_activity_title);
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {

            // When the service is on this playlist, it moves and broadcasts the change itself.
            // Otherwise the cursor moves locally and the rows repaint to show the new current
            // track.
            if (isPlayingThisPlaylist()) {
                // Send command to audio service
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {

            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (mode) {

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Context menu items carry the track index as item id and the action as group id, as
        // onCreateItemContextMenu adds them. An item id of -1 belongs to the base class.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        AudioItem trackItem;
        int groupId = menuItem.getGroupId();

        Intent intent;

        switch (groupId) {

            // Groups 1, 2 and 3 double as permission request codes. Without write settings access,
            // the request waits behind the settings screen; otherwise the storage check follows.
            case 1:  // Ringtone
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        // Send track to media set service
                        checkPermissionAndSetRingtone(1, trackIndex);

                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:  // Notification sound
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        // Send track to media set service
                        checkPermissionAndSetRingtone(2, trackIndex);

                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:  // Alarm clock sound
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        // Send track to media set service
                        checkPermissionAndSetRingtone(3, trackIndex);

                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:  // Share
                // Shares the track's text; a missing item or playlist shows a toast instead.
                if (showShareItem) {
                    boolean showToast = false;
                    int messageId = 0;
                    Intent shareIntent = null;

                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);

                        if (trackItem != null) {
                            // Create Share intent and issue it to user
                            String nowPlaying = buildNowPlayingText(trackItem);
                            // Empty text falls back on the station name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                        } else {
                            showToast = true;
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        showToast = true;
                        messageId = R.string.error_no_playlist;
                    }

                    if (!showToast && shareIntent != null) {
                        startActivity(shareIntent);

                    } else if (showToast) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 6:  // Track info
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        // Shows the loading dialog; onPrepareDialog starts the fetch for
                        // pendingItem.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download file w/autoplay
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);

                    // Only downloadable items that are not live streams qualify. The download
                    // carries a pending play intent with the track index, playlist id, manager
                    // prefix, title and a pending load intent for the playlist file.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, so it does not replace an
                        // earlier one for the same component.
                        final int REQUEST_CODE = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = trackItem.title;
                        intent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                        PendingIntent pendingIntent;

                        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio67587_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.brirotec.touba.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Audio67587_PlaylistManager.createLoadIntent(
                                this, "Audio67587_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        pendingIntent = PendingIntent.getService(this, REQUEST_CODE, intent, 0);
                        // Without a pending intent nothing is downloaded, and the user sees an
                        // error.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service downloads directly; otherwise the service is
                        // started with a DOWNLOAD intent carrying the same data.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getString(R.string.Audio67587_activity_title);
                    }
                }
                break;

            case 12:
                // Download file w/o autoplay
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Same choice without auto play: a bound cache service downloads directly,
                        // otherwise a DOWNLOAD intent starts it.
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Both play entries, the stream and the downloaded copy, go through playTrack.
            case 14:
            case 15:
                // Play now
                playTrack(trackIndex);

                getEventName();
                getString(R.string.Audio67587_activity_title);
                break;

            case 16:
                // Pause now
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the track the service is on, and only within this
                    // playlist.
                    boolean playingThisSong = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);

                    if (playingThisSong) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop now
                if (audioService != null && playlist != null) {
                    boolean playingThisSong = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);

                    if (playingThisSong) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean playingThisSong = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    boolean updateList = false;

                    // Restart: the playing track seeks to 0 and its cached progress resets.
                    // Another track only has its cached progress reset, which needs the cache
                    // service.
                    if (playingThisSong) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        updateList = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete downloaded file
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        // Without a bound cache service, the deletion goes through a DELETE start
                        // intent.
                        if (cacheService == null) {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", trackItem.uri);
                            startService(intent);

                        } else {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the screen, then decides how the playlist arrives: from the saved file or an
     * expansion through the manager, or built directly from the resources.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio67587_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the id that the inflated root has in its own layout.
            stub.setInflatedId(-1);

            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set button listeners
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

        ImageButton button;

        button = (ImageButton)findViewById(R.id.prev);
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

        // The list and its layout manager must exist before the playlist arrives, because
        // restoreListPosition uses the layout manager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the dialog data, the title and the refresh flags after recreation.
        if (savedInstance != null) {
            // Restore state

            // Restore dialog variables
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstance.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstance.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = getIntent();
        // The auto play extra is read only on a fresh start, so recreation does not play again.
        if (incomingIntent != null && savedInstance == null) {
            autoPlayIndex = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        final boolean TRACK_INFO_SHOWING = showingTrackInfo || pendingItem != null;

        // Load the playlist unless the manager is already loading it
        boolean doLoad = !Audio67587_PlaylistManager.isLoading(this);

        if (doLoad) {
            // Expandable playlists come from the saved file through the manager. Others are built
            // here from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio67587_track_types, R.array.Audio67587_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age is 24 hours unless track info is being shown
                long maximumAgeMillis = 0;
                if (!showingTrackInfo && !TRACK_INFO_SHOWING) {
                    maximumAgeMillis = 86400000L;
                }

                loadPlaylist(maximumAgeMillis);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio67587/playlist_17";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
                        R.array.Audio67587_track_files, R.array.Audio67587_track_titles,
                        R.array.Audio67587_track_descriptions, R.array.Audio67587_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.playlistId = getClass().getName();
                playlist = filledExpander.build();
                setupRecyclerAdapter();
            }
        } else {
            // The manager is already at work, and its broadcast will deliver the playlist. On a
            // fresh start only the flags are computed, and a running expansion shows the spinner.
            if (savedInstance == null) {
                final boolean EXPANDABLE = Playlist.isExpandable(this,
                    R.array.Audio67587_track_types, R.array.Audio67587_track_files);
                playlistExpandable = EXPANDABLE;
                needRefreshAction = EXPANDABLE;
            }

            if (Audio67587_PlaylistManager.isExpanding(this)) {
                toggleRefreshSpinner();
            }
        }

        // The volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Store the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view that is kept for onPrepareDialog. Dialog 3 is
     * the indeterminate loading dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                AlertDialog.Builder alertBuilder = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int buttonId) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = alertBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the loading dialog cancels the fetch and removes the dialog,
                        // so it is rebuilt next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps the share item as an always-shown action. The refresh item stays only when the
     * playlist can be refreshed, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem;

        if (showShareMenuItem) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                toggleRefreshSpinner();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancel track-info fetch task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // The service reference is dropped together with the pending fetch item.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu actions. Returning true marks those handled here; the rest go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean updateItem = false;
        Intent intent;

        switch (menuItem.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                updateItem = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so the reloaded playlist scrolls back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio67587_activity_title);

                updateItem = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                updateItem = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one, the base class handles them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    updateItem = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    updateItem = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    updateItem = true;
                }
                break;

            case R.id.share:
                String text = "";

                // The share text prefers the service's now-playing text, unless it is the no-track
                // string, adding the address for remote items. Next comes the playlist's current
                // item, and last the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = buildNowPlayingText(item);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                updateItem = true;
                break;
        }

        return updateItem || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates and configures context menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Every entry uses the track index as item id and an action code as group id, which
        // onContextItemSelected switches on. Cache and playback entries appear only with a bound
        // cache service and a downloadable track that is not a live stream.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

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
                    // Pause appears only while this track plays. Stop appears whenever the service
                    // is on this track of this playlist.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        if (audioService.isPlaying())
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; the notification, alarm and share entries do
            // not.
            if (showRingtoneItem) {
                if (hasTelephony()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationItem) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles item selections
     */
    @Override
    public final void onItemClick(int itemPosition) {
        // Do nothing for a heading
        if (itemPosition < 0) {
            return;
        }

        // A tapped row plays at once.
        playTrack(itemPosition);

        getEventName();
        getString(R.string.Audio67587_activity_title);
    }

    /**
     * Fills the dialogs just before they show. Dialog 2 gets the stored track info, with each
     * section hidden when empty. Dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // A section shows its heading, line and text together, or hides all three. The
                    // album, year, stream and description sections repeat this pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast / Icecast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the text's
                                // height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Copied into a final local for the listeners, which may run after pendingItem has
                // changed.
                final AudioItem ITEM = pendingItem;

                if (ITEM != null) {
                    if (ITEM.type.isLiveStream()) {
                        // Get stream stats from the server, unless this address failed before
                        if (isNewHtml(ITEM.uri)) {
                            pendingItem = ITEM;

                            MetadataFetchTask.Listener metadataListener
                                    = new MetadataFetchTask.Listener() {

                                        @Override
                                        public void onError(String value, int errorCode) {
                                            // only these two error codes keep the address
                                            if (errorCode == -3 || errorCode == -1) {
                                                lastBadHtml = value;
                                            }
                                        }

                                        @Override
                                        public void onShoutcastInfo(ShoutcastInfo info) {
                                            // Stream results go through showTrackInfo, which posts
                                            // to the UI handler.
                                            showTrackInfo(ITEM, info);
                                        }
                                    };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{ITEM.uri});

                        } else {
                            // A known failing address skips the fetch and shows only the item's
                            // own title and description.
                            showTrackInfo(ITEM, ShoutcastInfo.empty());
                        }

                    } else {
                        pendingItem = ITEM;
                        // Plain tracks are read for tags. The result replaces the loading dialog
                        // with dialog 2 and keeps the item's own title rather than a tag title.
                        TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist,
                                    final String year) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 3: loading dialog; the title is the item's.
                                            removeDialog(3);
                                            trackInfoTitle = ITEM.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = ITEM.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            // 2: track info dialog
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets open from the playlist folder. Example: folder music and uri
                        // a.mp3 give music/a.mp3; a null or empty folder uses the uri alone.
                        if (ITEM.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            infoTask = assetTask;

                            try {
                                String fileName = ITEM.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String assetPath = folderName != null && !"".equals(folderName)
                                        ? folderName + "/" + fileName : fileName;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                            } catch (IOException ex) {
                                // An unreadable asset still shows the dialog, with only the item's
                                // title and description.
                                ex.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(ITEM, null);
                                        }
                                    });
                                }
                            }

                        } else {
                            // Other tracks that are not live streams are read by address.
                            StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{ITEM.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so only the loading dialog
                    // is removed.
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
        }
    }

    /**
     * Finishes a ringtone request after the system prompt. Request codes 1, 2 and 3 map to
     * ringtone, notification and alarm, using the waiting track index. A refusal does nothing
     * more, and the pending fields clear in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending context-menu item selections
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs for expandable playlists when the activity comes back to the foreground. Status
     * EXPANDED expands again, and SAVED reloads the file if it is under a day old; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Check if playlist needs refreshing
            PlaylistStatus status = Audio67587_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state and the flags. The dialog's scroll is read from the live view only
     * while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save dialog info
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless it is bound or a bind is pending, and binds the
     * cache service. It then registers the three receivers, once each, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound && !bindPending)) {
            bindPending = true;
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio67587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels syncing, unbinds and unregisters. The cached views are dropped because the setters
     * look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio67587_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel sync task
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * False for null and for the address that failed last.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the track info for a live stream and shows dialog 2 through the UI handler, replacing
     * the loading dialog. With stream info, the title gets the current song after a blank line,
     * and the stream text lists status, listeners, peak, maximum and bitrate. Without it, only the
     * item's title and description show.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clear data-persistence variables
        infoTask = null;
        pendingItem = null;

        // Display dialog box on UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Format title
                    String title = "";

                    // Compared by reference with the shared empty instance. Example: item Radio
                    // and song Tune give Radio, two line separators, then Tune.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String line = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            title = item.title + line + line + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        int statusStringId = R.string.metadata_status_online;

                        // A status of 0 means offline; any other value means online.
                        if (info.status == 0) {
                            statusStringId = R.string.metadata_status_offline;
                        }

                        String status = getString(statusStringId);

                        final String CURRENT_LISTENERS = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        final String PEAK_LISTENERS = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        final String MAX_LISTENERS = getString(R.string.metadata_max_listeners, info.maxListeners);
                        final String BITRATE = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = status + line
                                + CURRENT_LISTENERS + line
                                + PEAK_LISTENERS + line
                                + MAX_LISTENERS + line
                                + BITRATE;

                    } else {
                        title = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show dialog box listing info
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }
}
