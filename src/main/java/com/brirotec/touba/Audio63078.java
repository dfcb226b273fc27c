/*
 * An Android activity that shows one playlist of audio tracks, plays it through a bound
 * AudioService and manages downloads through a bound AudioCacheService. It keeps the seek bar,
 * time labels, title and play/pause buttons in step with local broadcasts from the player.
 * onCreate builds the playlist from resource arrays or asks Audio63078_PlaylistManager to load or
 * expand it, and PlaylistManagerReceiver installs the result and passes it to the service when the
 * service holds no playlist or the same one. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it after saving an expandable playlist. Fields such as
 * playlist, audioService, cacheService and statusText carry the shared state, and most player
 * updates first check isPlayingThisPlaylist so playback of another playlist leaves these controls
 * alone.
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

import com.brirotec.touba.AudioService.PlaybackState;
import com.brirotec.touba.Playlist.RepeatMode;
import com.brirotec.touba.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as PlaylistAdapter's context-menu and
 * item-click listener, so the adapter calls back into onCreateItemContextMenu and onItemClick with
 * row positions that later become menu item ids and track indexes.
 */
public class Audio63078 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the player's STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcasts, and unregistered in onStop, so
     * it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist is this screen's playlist,
            // so playback started from another screen never moves this screen's seek bar, title or
            // buttons.
            if (!Audio63078.this.isPlayingThisPlaylist()) return;
            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so a STATE_CHANGED
                // broadcast must carry a valid PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: show its text, show the pause button, stop the
                    // blink and zero the bar and elapsed time so the previous track's position
                    // does not linger on screen.
                    case Preparing:
                        if (Audio63078.this.audioService != null) {
                            Audio63078.this.setTrackTitle(Audio63078.this.audioService.getNowPlayingText());
                        }
                        Audio63078.this.updatePlayPauseButtons(true);
                        Audio63078.this.resetTitleBlink();
                        if (Audio63078.this.seekBar != null) {
                            Audio63078.this.seekBar.setProgress(0);
                        }
                        Audio63078.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio63078.this.refreshPlayerUi();
                        Audio63078.this.updatePlayPauseButtons(true);
                        Audio63078.this.resetTitleBlink();
                        break;
                    // Paused starts the elapsed-time blink; Preparing, Playing and Stopped all
                    // stop it through resetTitleBlink, which also leaves the label visible.
                    case Paused:
                        Audio63078.this.updatePlayPauseButtons(false);
                        if (Audio63078.this.titleBlinker == null) break;
                        Audio63078.this.titleBlinker.start();
                        break;
                    case Stopped:
                        Audio63078.this.resetSeekBar();
                        Audio63078.this.updatePlayPauseButtons(false);
                        Audio63078.this.resetTitleBlink();
                        // The title is blanked only when it currently shows something other than
                        // the no-track message; a null title or the no-track text is kept as it
                        // is.
                        if (Audio63078.this.statusText == null || Audio63078.this.statusText.equals(Audio63078.this.getString(R.string.no_track))) break;
                        Audio63078.this.setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Whatever the new state, every row is rebound so the list reflects it; a list
                // without an adapter skips this.
                RecyclerView.Adapter adapter = Audio63078.this.trackList.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio63078.this.seekBar == null) return;
                // The position goes straight into the seek bar, whose max refreshPlayerUi sets
                // from getDuration, so both use the same scale; a missing extra moves the bar to
                // 0.
                int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                Audio63078.this.seekBar.setProgress(position);
                Audio63078.this.setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track message. A real text is
                // replaced by an empty title when the service is stopped and the title already
                // shows something other than no-track, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio63078.this.getString(R.string.no_track);
                } else if (Audio63078.this.audioService != null && Audio63078.this.audioService.getState() == PlaybackState.Stopped && Audio63078.this.statusText != null && !Audio63078.this.statusText.equals(Audio63078.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio63078.this.setTrackTitle(nowPlayingText);
            } else {
                // TRACK_CHANGED is accepted by the filter in onStart but changes nothing here.
                if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if (!"com.brirotec.touba.broadcast.ERROR".equals(action)) return;
                String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the title untouched; with one, the
                // message becomes the title.
                if (errorMessage == null) return;
                Audio63078.this.setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests made by loadPlaylist,
     * expandPlaylist and savePlaylist. The playlist itself is never in the intent: it is read from
     * Audio63078_PlaylistManager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio63078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before this.playlist is replaced, so it compares the
                // service's list with the old local one: the service takes the new list only if it
                // has none or holds this same playlist, never when another playlist is loaded
                // there.
                boolean updateService = Audio63078.this.audioService != null && (Audio63078.this.audioService.getPlaylist() == null || Audio63078.this.audioService.getPlaylist().isSamePlaylist(Audio63078.this.playlist));
                // The modes are read before the swap and then forced onto the loaded list, so a
                // reload keeps the modes chosen on this screen rather than the ones stored in the
                // file.
                Playlist.RepeatMode repeatMode = Audio63078.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio63078.this.getShuffleMode();
                Playlist loaded = Audio63078_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio63078.this.playlist = loaded;
                    Audio63078.this.playlist.repeatMode = repeatMode;
                    Audio63078.this.playlist.shuffleMode = shuffleMode;
                    Audio63078.this.applyLoadedPlaylist(Audio63078.this.playlist);
                    Audio63078.this.setupTrackList();
                    Audio63078.this.updateIndicators();
                    // Only a plain load saves here; an expanded list is saved by the manager
                    // because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    Audio63078.this.savePlaylist();
                    if (updateService) {
                        Audio63078.this.audioService.setPlaylist(Audio63078.this.playlist);
                        Audio63078.this.audioService.startPosition = 0;
                    }
                    Audio63078.this.refreshPlayerUi();
                    // refreshPlayerUi does not start the blink, so a paused track of this playlist
                    // has it restarted here after the reload.
                    if (Audio63078.this.audioService != null && Audio63078.this.isPlayingThisPlaylist() && Audio63078.this.audioService.getState() == PlaybackState.Paused && Audio63078.this.titleBlinker != null) {
                        Audio63078.this.titleBlinker.start();
                    }
                }
                return;
            }
            if ("com.brirotec.touba.Audio63078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the list is rebuilt from the resource arrays
                // through an EXPAND request, which also starts the refresh spinner.
                Audio63078.this.expandPlaylist();
                return;
            }
            if ("com.brirotec.touba.Audio63078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio63078.this.audioService != null && (Audio63078.this.audioService.getPlaylist() == null || Audio63078.this.audioService.getPlaylist().isSamePlaylist(Audio63078.this.playlist));
                Playlist.RepeatMode repeatMode = Audio63078.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio63078.this.getShuffleMode();
                Playlist loaded = Audio63078_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio63078.this.playlist = loaded;
                    Audio63078.this.playlist.repeatMode = repeatMode;
                    Audio63078.this.playlist.shuffleMode = shuffleMode;
                    Audio63078.this.applyLoadedPlaylist(Audio63078.this.playlist);
                    Audio63078.this.setupTrackList();
                    Audio63078.this.updateIndicators();
                    if (updateService) {
                        Audio63078.this.audioService.setPlaylist(Audio63078.this.playlist);
                        Audio63078.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                Audio63078.this.stopRefreshProgress();
                return;
            }
            // Of the remaining actions only ERROR does anything; PLAYLIST_SAVED and any other
            // action end the method without changes.
            if (!"com.brirotec.touba.Audio63078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirotec.touba.Audio63078.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                // An unknown status name makes valueOf throw; of the known statuses only
                // ERROR_EXPANDING needs the spinner stopped.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        Audio63078.this.stopRefreshProgress();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Reports SetRingtoneService's result as a toast. RINGTONE_TYPE defaults to 1 and must be 1, 2
     * or 4, otherwise getSoundTypeName throws IllegalArgumentException inside onReceive.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    /**
     * Background pass over every playlist item that makes the cache service's records agree with
     * the files on disk and with the player: downloaded flags are corrected against file
     * existence, queued items start downloading when auto-download is on, PLAYING or STREAMING
     * marks on items that are not playing become STOPPED, and the playing item is marked PLAYING,
     * STREAMING or PAUSED. It returns whether any record changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and
         * services directly from the worker thread through this reference.
         */
        Audio63078 activity;

        CacheSyncTask() {
        }

        @Override // AsyncTask
        protected final Object doInBackground(Object... params) {
            // With no playlist or no bound cache service there is nothing to reconcile, and false
            // makes onPostExecute skip the redraw.
            if (activity.playlist == null || activity.cacheService == null) {
                return false;
            }

            // Both settings are read once per pass, so a change made while the pass runs only
            // takes effect on the next syncCache.
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean autoCachingEnabled = CacheSettings.isAutoDownloadEnabled();
            int changed = 0;
            if (activity.audioService != null) {
                // Live states are written only when this screen's playlist is the one the service
                // holds. When samePlaylist is false, both uses of isCurrent below treat no item as
                // current.
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // The loop ends early once syncCache or onStop cancels the task; the remaining
                // items wait for the next pass.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(item);
                        if (activity.cacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A record flagged downloaded loses the flag when its file name is
                            // empty, its file is missing, or caching is disabled; for example
                            // caching off with the file present still clears it, because the check
                            // requires cachingEnabled.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = 1;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = 1;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Unless auto-download is on and the item is QUEUED, only a PLAYING or
                            // STREAMING mark matters, and it becomes STOPPED when the item is not
                            // the service's current one. A QUEUED item with auto-download starts
                            // downloading when downloadable and not a live stream, without
                            // counting as a change.
                            if (!autoCachingEnabled || cacheState != CacheItem.CacheState.QUEUED) {
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = 1;
                                    }
                                }
                            } else if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.cacheService.downloadFile(audioItem.uri);
                            }
                        }
                        // Runs even for items with no cache entry, so the playing item always gets
                        // a record. isPlaying is tested before isPaused; a player that is neither
                        // leaves the record as it is through continue.
                        if (samePlaylist && isCurrent) {
                            AudioCacheService cache;
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cache = activity.cacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    cache = activity.cacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cache = activity.cacheService;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            cache.setStatus(uri, state);
                            changed = 1;
                        }
                    }
                }
            } else {
                // Without a bound player only the downloaded flag and the DOWNLOADED state are
                // reconciled; play-state marks are left alone because no player state is
                // available.
                int count = activity.playlist.size();
                int filesChanged = 0;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (activity.cacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // fileExists is false whenever caching is disabled, so turning caching
                            // off clears every downloaded flag and sends every DOWNLOADED record
                            // to NONE on the next pass.
                            boolean fileExists = cachingEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                            if (cacheItem.downloaded) {
                                if (fileExists) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (fileExists) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            filesChanged = 1;
                        }
                    }
                }
                changed = filesChanged;
            }
            return Boolean.valueOf(changed != 0);
        }

        @Override // AsyncTask
        protected final void onCancelled() {
        }

        @Override // AsyncTask
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled pass, an unchanged result or a missing list view skips the redraw, which
            // is the only UI work this task does.
            if (isCancelled() || !changed || activity.trackList == null) return;
            RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
        }
    }

    private static boolean initialized = true;
    /**
     * Static, so all instances share one gate; shouldShowAds asks it whether ads may be shown.
     */
    private static AndromoActivity.AdGate adController = new AndromoActivity.AdGate();

    /**
     * Accent colour for the play, pause, previous and next buttons, the title and both time
     * labels; applyThemeColors sets it and the indicators use it for their active state.
     */
    private int accentColor;
    private int backgroundColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one pass is referenced: syncCache cancels the previous one before starting another,
     * and onStop cancels and clears it.
     */
    private Audio63078.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved in onSaveInstanceState and reapplied by a
     * post after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows; showTrackInfo fills them and they survive
     * recreation through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by the track-info menu action, read when dialog 3 is
     * prepared, and cleared when a result is shown, the fetch is cancelled or the activity is
     * destroyed.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * A URI that hasChangedHtml compares against; an equal URI makes dialog 3 skip the metadata
     * fetch. Being volatile, a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays hold tracks that need expanding; decides whether onCreate
     * loads the saved list, whether onRestart reloads it and whether onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose view is swapped for a progress layout; null until the menu is built,
     * and null again when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be up; cleared by its OK button or cancel and saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It can be a separate object from the service's even when
     * isSamePlaylist holds, which is why the service connection swaps in the service's object.
     */
    private Playlist playlist;
    private PlaybackTimer pendingCallback;
    private BlinkTimer titleBlinker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to StationNames.getName to build fallback share text; starts at -1.
     */
    int selectedIndex;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission, or -1 for none.
     * It doubles as the request code for requestPermissions, which onRequestPermissionsResult
     * switches on.
     */
    private int pendingRingtoneType;
    /**
     * Row position waiting with pendingRingtoneType; both are reset to -1 together on every exit
     * path.
     */
    private int pendingItemIndex;
    private PlayerType streamType;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast;
    /**
     * Colour of inactive indicators; applyThemeColors derives it from the toolbar theme or the
     * accent.
     */
    private int secondaryColor;
    /**
     * True between onServiceConnected and onStop's unbind or a disconnect.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called so onStart and playTrack do not bind a second time
     * before the connection arrives; onStop clears it.
     */
    private boolean bindRequested;
    /**
     * These flags gate the context-menu entries for setting sounds and sharing; the three sound
     * flags start false and the share flag starts true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareActionEnabled;
    /**
     * Visibility toggle read and flipped by the blink runnable on every tick.
     */
    private boolean titleBlinkVisible;
    /**
     * Created during construction, so it posts to the thread that built the activity.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; it is played once both a playlist
     * and the service exist and then reset to -1.
     */
    private int autoPlayTrack;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text given to setTrackTitle; compared with the no-track string to decide whether a new
     * title may overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Only fills fields and builds callbacks; views are looked up later because the layout does
     * not exist until onCreate.
     */
    public Audio63078() {
        selectedIndex = -1;
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        accentColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareActionEnabled = true;
        titleBlinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service comes from the binder's serviceRef; the code below still checks it
                // for null before use.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                refreshPlayerUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused && titleBlinker != null) {
                    titleBlinker.start();
                }
                // A service with no playlist or an empty one gets this screen's list without
                // autoplay. A service holding the same playlist keeps its own object, which
                // replaces the local one and the adapter's, so both refer to one list with one
                // current index.
                if (playlist != null && audioService != null) {
                    Playlist loaded = audioService.getPlaylist();
                    if (loaded == null || loaded.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(loaded)) {
                        playlist = loaded;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loaded);
                        }
                    }
                    // A pending AutoPlayTrack index wins over autoPlayFirst; each request is
                    // consumed once and both are cleared together.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
                updateIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // Connection to the cache service; its connect callback triggers the first cache pass.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // selectFile and prefetch run before syncCache, so the first pass works on those
                // cache files.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.prefetch("Audio63078_cache.dat");
                syncCache();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                pendingCallback = null;
            }
        };
        // Blinks the elapsed time while playback is paused
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the label's visibility, so the elapsed time shows on one tick
                // and hides on the next; resetTitleBlink stops the timer and leaves the label
                // visible.
                if (currentTimeView != null) {
                    if (titleBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
        // Reads the position once and reposts itself every 1000 ms only while the service is
        // playing, so the loop ends on its own after a pause or stop.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio63078.this.audioService != null) {
                    if (seekBar != null) {
                        int position = Audio63078.this.audioService.getPosition();
                        // -1 means no known position; the bar is still given -1, which a SeekBar
                        // clamps to 0, and the label reads 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            Audio63078.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            Audio63078.this.setCurrentTimeText("0:00");
                        }
                        if (Audio63078.this.audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    /**
     * Shows a progress layout in the refresh action; when the menu has not been built yet the
     * request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Restores the refresh action's normal view and drops any stored start request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service. With no service or another playlist playing,
     * everything resets to zero and the no-track title; otherwise max, position, total time and
     * title come from the service and the 1000 ms progress loop starts while playing. It runs on
     * start, on connect, after a reload and after playTrack.
     */
    private void refreshPlayerUi() {
        // Looked up again on each call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        // A service with no track keeps the bar enabled at 0 and leaves the title and times from
        // earlier.
        seekBar.setEnabled(true);
        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        } else {
            seekBar.setMax(audioService.getDuration());
            // The service's text replaces the title only when there is no view yet, no title, or
            // the no-track message, so an error message or cleared title from a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = this.audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        // Only this path attaches the listener. A user drag seeks the service only while this
        // playlist is playing, and the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The list travels through the manager's static current playlist, which must be set before the
     * SAVE request so the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio63078.PlaylistManager.action.SAVE", null, this, Audio63078_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63078_playlist.json");
        Audio63078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the elapsed-time label visible so a stop during the hidden phase
     * does not leave it blank.
     */
    private void resetTitleBlink() {
        if (titleBlinker == null) return;
        if (currentTimeView == null) return;
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, appends the URI for
     * remote items, and formats the result with listening_to. Example: title T, artist A, year Y
     * gives "T (A, Y)"; title only gives "T"; no title gives the URI alone; a null item formats an
     * empty text.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        String withAlbum = details + album;
                        if (hasArtist)
                            details = withAlbum + ", " + artist;
                        else
                            details = withAlbum;
                        if (hasYear) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(details);
                            details = builder.append(", ").append(year).toString();
                        }
                    } else
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasYear)
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append(details);
                            details = builder.append(", ").append(year).toString();
                        }
                    } else
                    if (hasYear)
                    {
                        StringBuilder builder = new StringBuilder();
                        details = builder.append(details).append(year).toString();
                    }
                    title = details + ")";
                }
                text = title;
                // Remote items carry their URI after the title, separated by one space.
                if (audioitem.isRemote())
                {
                    String prefix = title;
                    if (prefix.length() > 0)
                        prefix = prefix + " ";
                    text = prefix + audioitem.uri;
                }
            } else
            {
                // Without a title the URI is used as is, and no URI is appended a second time.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

    /**
     * Asks the manager to load the saved JSON file; maxAgeMillis travels as MAX_AGE_MILLISECS, and
     * onCreate passes 0 while track info is being restored and a fixed larger age otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.brirotec.touba.Audio63078.PlaylistManager.action.LOAD", null, this, Audio63078_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63078_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Takes a finished fetch's item and Shoutcast info. The pending fields are cleared at once;
     * the rest runs on the handler's thread, where the trackInfo fields are filled, progress
     * dialog 3 is removed and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingInfoItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                String shoutcastText = "";
                removeDialog(3);
                // No info, or the shared empty instance, gives only the item title and no
                // Shoutcast section; otherwise the song title follows after a blank line and
                // status, listener counts and bitrate become the Shoutcast text.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    shoutcastText = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    int statusResId;
                    String status;
                    // Any non-zero status reads as online.
                    if (info.status != 0) {
                        statusResId = R.string.metadata_status_online;
                    } else {
                        statusResId = R.string.metadata_status_offline;
                    }
                    status = getString(statusResId);
                    shoutcastText = status + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] {
                        Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                    }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] {
                        Integer.valueOf(info.peakListeners)
                    }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] {
                        Integer.valueOf(info.maxListeners)
                    }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] {
                        Integer.valueOf(info.bitrate)
                    });
                }
                trackInfoShoutcast = shoutcastText;
                // Artist, album and year are always cleared here, so dialog 2 hides those sections
                // for every item shown through this method.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                hasChangedHtml(item.uri);
            }
        });
    }

    /**
     * Modes come from preferences first, as getShuffleMode and getRepeatMode explain.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Keeps the currently playing track selected in a freshly loaded playlist
    private void applyLoadedPlaylist(Playlist loaded) {
        // Without a bound service the new list is only kept locally.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // When the service's list is not the old local one but is the same playlist as the
                // new one, the current track is carried over: the old index if it still holds the
                // playing item, else the item found by equality, then by URI. Example: the playing
                // item moved from row 3 to row 5 in the reload gives index 5.
                if (!current.matches(playlist)) {
                    // A service holding an unrelated playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an index past the end leaves the loaded list's own current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state whenever the service already had a
                // playlist.
                loaded.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, so a freshly bound service receives
            // this list.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * SHUFFLE tints the icon with the accent colour and keeps whatever drawable is set; every
     * other mode resets the shuffle drawable and uses the secondary colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the local list and the service's list, shuffling each for SHUFFLE, then
     * updates the indicator, stores the mode and shows message when it is non-empty.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Object servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        // The service's list is reshuffled only when its order differs from the local order; when
        // both fields hold one object, the local shuffle has already reordered it and a second
        // shuffle is skipped.
        if (servicePlaylist != null) {
            ((Playlist) (servicePlaylist)).shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean reshuffle;
                if (playlist != null)
                    reshuffle = !((Playlist) (servicePlaylist)).hasSameOrder(playlist);
                else
                    reshuffle = true;
                if (reshuffle)
                    ((Playlist) (servicePlaylist)).shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf, so renaming a ShuffleMode
                // constant makes reading an older stored value throw.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS end accent-tinted, while OFF
     * and any other mode use the secondary colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) return;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The mode goes to the service, the local list, the indicator and preferences under
     * REPEAT_MODE, where getRepeatMode reads it first.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument (-1 positive, -2
     * negative).
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClickListener, android.content.DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(0x104000a, onClickListener).setNegativeButton(0x1040000, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible; pause shows only when playing is true
     * and this playlist is the service's, and views are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for null or for a URI equal to lastBadHtml and true for any other, which lets
     * onPrepareDialog fetch stream metadata.
     */
    private boolean hasChangedHtml(String url) {
        if (url == null)
            return false;
        if (url.equals(lastBadHtml))
            return false;
        else
            return true;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * menuType is menu group 1, 2 or 3, mapped to sound types 1, 2 and 4. Without
     * WRITE_EXTERNAL_STORAGE it requests the permission, through a rationale dialog when the
     * platform says one is due, using menuType as request code so onRequestPermissionsResult can
     * finish the job; with it, the sound is set at once.
     */
    private void requestStoragePermissionAndSet(int menuType, int itemIndex) {
        pendingRingtoneType = menuType;
        pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case -1:
                                // pendingRingtoneType still equals the menuType stored above, so
                                // the result arrives under the same code.
                                ActivityCompat.requestPermissions(Audio63078.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRingtoneType);
                                return;

                            case -2:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }

                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }

                });
                return;
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, menuType);
                return;
            }
        }
        // Group 3 maps to sound type 4, not 3; setItemAsSound and getSoundTypeName only accept 1,
        // 2 and 4.
        switch (menuType) {
            case 1:
                setItemAsSound(itemIndex, 1);
                break;

            case 2:
                setItemAsSound(itemIndex, 2);
                break;

            case 3:
                setItemAsSound(itemIndex, 4);
                break;

            default:
                break;
        }
        // Cleared only after the direct path; on the permission paths the values stay until the
        // result or a dialog button clears them.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sends the user to the system page for changing system settings with request code 50;
     * onActivityResult continues with the storage check if the permission was granted and drops
     * the request otherwise.
     */
    private void requestWriteSettingsPermission(int menuType, int itemIndex) {
        pendingRingtoneType = menuType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings page open for this app.
                        intent.setData(Uri.parse("package:com.brirotec.touba"));
                        startActivityForResult(intent, 50);
                        return;

                    case -2:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }

        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }

        });
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * With color -1, the toolbar theme's text colour becomes the accent when the theme attribute
     * exists, otherwise accentColor keeps its value. secondaryColor starts as the accent and is
     * replaced by the theme's secondary text colour when available. Each control present in the
     * layout is then tinted.
     */
    private void applyThemeColors(int color) {
        int toolbarThemeId;
        ImageView playImage;
        ImageView pauseImage;
        TextView titleText;
        TextView currentTimeText;
        ImageView prevImage;
        ImageView nextImage;
        ImageView shuffleImage;
        ImageView repeatImage;
        TextView totalTimeText;
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else
        {
            accentColor = color;
        }
        // The indicators are tinted secondary here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent for active modes.
        secondaryColor = accentColor;
        toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(accentColor);
        currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(accentColor);
        prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(accentColor);
    }

    /**
     * soundType is a sound type: 1, 2 or 4. Checks run in order: mounted storage, a playlist, a valid
     * index, not a live item, and telephony for ringtones. Each failure shows a toast and stops.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Object item = null;
        if (playlist.isValidIndex(itemIndex))
            item = playlist.getItem(itemIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (((AudioItem) (item)).type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                getSoundTypeName(soundType)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones (type 1) need telephony; notification and alarm sounds are set on any
        // device.
        if (!hasTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        } else {
            // The item goes as a Parcelable together with the playlist's folder and the sound
            // type; the result comes back through SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", ((android.os.Parcelable) (item)));
            intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
            return;
        }
    }

    /**
     * The view is looked up once and kept; the blink timer toggles this same view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Used on Stopped, where the bar keeps its max but returns to 0.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Selects track index, hands this playlist to the service and starts playback. Nothing happens
     * without an adapter item or a service reference.
     */
    private void playTrack(int index) {
        // The local index moves even when no item or service is available, so the list's current
        // row changes anyway.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem audioitem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null)
            audioitem = adapter.getItem(index);
        if (audioitem == null || audioService == null)
            return;
        // The service gets this screen's list on every call, replacing whatever it was playing.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        // The play intent uses the service's own action and class, with the track index as extra.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
        startService(intent);
        // Cleared so setTrackTitle looks the view up again.
        trackTitleView = null;
        // Unbound, binding with the same intent lets onServiceConnected refresh the controls
        // later; bound, they refresh now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * statusText always records the last title, even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case 1:
                nameResId = R.string.ringtone;
                break;

            case 2:
                nameResId = R.string.notification_sound;
                break;

            case 4:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());
        }
        return  getString(nameResId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built with this screen's key, modes and class name as id, then asks the
     * manager to expand it from the four resource arrays and save it to the same JSON file. The
     * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio63078.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63078_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.key = "Audio63078/playlist_44";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.playlistId = getClass().getName();
        // The playlist must be published before the EXPAND request starts, since the manager
        // service works on its current playlist.
        Audio63078_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63078_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63078_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63078_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63078_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63078_playlist.json");
        // Saving after expansion is why PLAYLIST_EXPANDED does not call savePlaylist.
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }


    /**
     * Creates the adapter once and afterwards only points it at the current playlist, then
     * restores the scroll row and restarts the cache pass.
     */
    private void setupTrackList() {
        if (trackList == null)
            return;
        // This activity is passed three times, as context, context-menu listener and item-click
        // listener.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63078));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        syncCache();
        // Autoplay runs only when the service is stopped, or paused on another playlist; a paused
        // track of this playlist stays paused. autoPlayTrack and autoPlayFirst are cleared whether
        // or not playback started.
        if (playlist != null && audioService != null) {
            boolean samePlaylist = false;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            if (!autoPlayFirst) {
                return;
            }else
            {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Preferences file with a fixed name, holding the shuffle and repeat modes; restoreListScroll
     * and saveListState use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", 0);
    }

    /**
     * Preferences win whenever available: getSavedRepeatMode returns OFF when nothing is stored,
     * so the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = getSavedRepeatMode();
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * Same order as getRepeatMode: stored value, defaulting to SEQUENTIAL, then the playlist, then
     * the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default keeps the name non-null; an unknown stored name makes valueOf throw.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatmode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            String name = sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved as listIndex, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences == null)
            return;
        int position = sharedpreferences.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(position);
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index;
     * onPause and the refresh action call it.
     */
    private void saveListState() {
        if (layoutManager == null)
            return;
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example one taller than the screen, and row 0 is
        // saved instead.
        if (position == -1)
            position = 0;
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences == null)
            return;
        android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
        if (editor == null)
            return;
        editor.putInt("listIndex", position);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True only when both the service and a local playlist exist and isSamePlaylist matches them;
     * many player updates on this screen depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist))
                playing = true;
        }
        return playing;
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only phone type 0 (none) counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        boolean telephony = true;
        if (telephonymanager != null) {
            int phoneType = telephonymanager.getPhoneType();
            if (phoneType == 0)
                telephony = false;
        }
        return telephony;
    }

    /**
     * background is the controls' background, and -1 leaves it unchanged. accent goes to
     * applyThemeColors, where -1 means the colour comes from the theme.
     */
    @Override  // AndromoActivity
    protected final void applyColors(int background, int accent) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(accent);
    }

    /**
     * Adds entries only for a valid row. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row position.
     */
    @Override  // ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                // Group 6 opens track info through dialog 3.
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (cacheService != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                    CacheItem cacheItem = cacheService.getItem(audioitem.uri);
                    // A downloaded item offers play and delete, a queued or downloading one offers
                    // stream and cancel, and any other offers stream, download-and-play and
                    // download.
                    if (cacheItem.downloaded) {
                        contextmenu.add(14, position, 0, R.string.audio_context_menu_play);
                        contextmenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        contextmenu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        contextmenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        contextmenu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        contextmenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        contextmenu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    // Pause and stop appear only on the service's current row of this playlist,
                    // and pause only while it plays; rewind is added for every cacheable item.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService.isPlaying())
                            contextmenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        contextmenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // A null item keeps the generic header, and the sound and share entries below are
                // still added.
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and telephony, matching the check in setItemAsSound.
            if (ringtoneAllowed && hasTelephony() )
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override  // AndromoActivity
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override  // AndromoActivity
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override  // ItemClickListener
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio63078_activity_title);
    }

    @Override  // AndromoActivity
    protected final String getActivityTitle() {
        return getString(R.string.Audio63078_activity_title);
    }

    @Override  // AndromoActivity
    protected final boolean shouldShowAds() {
        return adController.isAllowed(this, "none");
    }

    @Override  // AndromoActivity
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override  // AndromoActivity
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 returns from the write-settings page: with the permission now held the pending
     * sound request continues at the storage check, otherwise it is dropped.
     */
    @Override  // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                    requestStoragePermissionAndSet(pendingRingtoneType, pendingItemIndex);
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
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service while this playlist plays and otherwise only
     * move the local current row. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            // The service's list is replaced before the play intent, so Play on this screen always
            // plays this playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            startService(intent);
            Audio63078.getEventName();
            getString(R.string.Audio63078_activity_title);
            return;
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        } else if (id == R.id.prev) {
            // Only the list's current row moves here; no playback starts until Play.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
        } else if (id == R.id.indicator_repeat) {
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
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 goes to the
     * superclass. Groups 1 to 4 and 6 have their own cases; the default case handles playback and
     * cache groups 11 to 19 and passes any other group to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        if (itemId != -1) {
            switch (menuitem.getGroupId()) {

                default:
                    int groupId = menuitem.getGroupId();
                    switch (groupId){
                        case 14:
                        case 15:
                            playTrack(itemId);
                            Audio63078.getEventName();
                            getString(R.string.Audio63078_activity_title);
                            break;
                        case 16:
                            if(audioService != null && playlist != null){
                                // Pause and stop act only on the service's current row of this
                                // playlist, the same rows for which the menu offered them.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio63078.this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        case 17:
                            if(audioService != null && playlist != null){
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, Audio63078.this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        // Rewind seeks the player to 0 when it is on this row, and in all cases
                        // resets the cached progress for the row's URI when the cache service is
                        // bound, then redraws.
                        case 18:
                            if(audioService != null && playlist != null){
                                boolean changed = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    changed = true;
                                    if(cacheService != null){
                                        cacheService.setProgress(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                } else{
                                    if(cacheService != null&&playlist != null){
                                        cacheService.setProgress(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = trackList.getAdapter();
                                    if(adapter != null){
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Download-and-play builds a PLAY intent for this row with the playlist
                        // id, manager prefix, title and a PendingIntent for loading the playlist,
                        // wraps it in a PendingIntent and hands it to the cache service, directly
                        // or through a DOWNLOAD intent when unbound.
                        case 11:
                            if(playlist != null){
                                AudioItem audioItem = playlist.getItem(itemId);
                                if(audioItem != null){
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()){
                                        // Each PendingIntent gets a fresh IdGenerator request
                                        // code, so a new one does not replace an earlier one with
                                        // the same intent.
                                        int pendingIdDownload = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent intent = new Intent("com.brirotec.touba.audio.action.PLAY", null, Audio63078.this, AudioService.class);
                                        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", itemId);
                                        intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                                        if(currentPlaylist != null){
                                            intent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        intent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio63078_PlaylistManager.getPrefix());
                                        if(title != null && !title.isEmpty()){
                                            intent.putExtra("com.brirotec.touba.extra.TITLE", title);
                                        }
                                        Intent intentLoadPlaylist = Audio63078_PlaylistManager.createLoadIntent(Audio63078.this, "Audio63078_playlist.json");
                                        intent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio63078.this,
                                                    IdGenerator.next(), intentLoadPlaylist, 0));
                                        PendingIntent pendingintent = PendingIntent.getService(Audio63078.this, pendingIdDownload, intent, 0);
                                        // A null PendingIntent means no download is requested and
                                        // an error toast is shown.
                                        if(pendingintent != null){
                                            if(cacheService != null){
                                                cacheService.download(audioItem.uri, false, true, pendingintent);
                                            } else{
                                                Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingintent);
                                                startService(downloadIntent);
                                            }
                                            Audio63078.getEventName();
                                            getString(R.string.Audio63078_activity_title);
                                        } else{
                                            Toast.makeText(Audio63078.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs a bound cache service; without one the request is
                            // silently ignored.
                            if(playlist != null && cacheService != null){
                                AudioItem audioitem = playlist.getItem(itemId);
                                if(audioitem != null){
                                    cacheService.cancelDownload(audioitem.uri);
                                }
                            }
                            break;
                        // With the cache service unbound, the download goes through a DOWNLOAD
                        // intent with autoplay off.
                        case 12:
                            if(playlist != null){
                                AudioItem audioitem = playlist.getItem(itemId);
                                if(audioitem != null){
                                    if(audioitem.isDownloadable() && !audioitem.type.isLiveStream()){
                                        if(cacheService != null){
                                            cacheService.downloadFile(audioitem.uri);
                                        } else{
                                            Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioitem.uri);
                                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                    }
                                }
                            }
                            break;
                        // Deletes the cached copy, directly when bound and through a DELETE intent
                        // otherwise.
                        case 19:
                            if(playlist != null){
                                AudioItem audioItem = playlist.getItem(itemId);
                                if(audioItem != null){
                                    if(cacheService != null){
                                        cacheService.deleteCachedFile(audioItem.uri);
                                    } else{
                                        Intent intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(menuitem);
                    }
                    break;

                // Groups 1, 2 and 3 check the write-settings permission first and the storage
                // permission second; the group is kept as the pending code until a result returns.
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                // Shares the row's listening text as plain text; an empty text falls back to the
                // listening text with a station name from selectedIndex.
                case 4: {
                    if (!shareAllowed)
                        break;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            String text = buildNowPlayingText(audioitem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, new Object[] {
                                    StationNames.getName(this, selectedIndex)
                                });
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                    break;
                }

                // Showing dialog 3 starts the fetch in onPrepareDialog, which reads
                // pendingInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            pendingInfoItem = audioitem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionAndSet(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
            }
        } else {
            return super.onContextItemSelected(menuitem);
        }

        return true;
    }

    /**
     * Inflates the controls into their stub and wires the buttons, restores dialog, title and menu
     * state, then gets the playlist by one of three paths: wait when the manager is already
     * loading, request a load of the saved JSON when the tracks need expanding, or build the list
     * from resources at once. Theme colours come last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio63078_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // restoringTrackInfo records whether track info was showing or being fetched before
        // recreation.
        boolean restoringTrackInfo = false;
        // Track info counts as being restored when dialog 2 was open or a fetch was pending, which
        // later sets the load's maxAgeMillis to 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Each key must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Autoplay from the launch intent is read only on a fresh start, so recreation does not
        // play the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is already loading, no new request is sent; its broadcast delivers the
        // result, and a running expansion gets the spinner.
        if (Audio63078_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63078_track_types, R.array.Audio63078_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63078_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        } else{
            // Not loading: an expandable list is loaded from the saved JSON, and any other list is
            // built from the resource arrays right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63078_track_types, R.array.Audio63078_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0L;
                // maxAgeMillis stays 0 while track info is shown or restored, and is a fixed
                // larger age otherwise.
                if (!showingTrackInfo && !restoringTrackInfo)
                    maxAgeMillis = 0x5265c00L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list uses the same key, source, modes and id as expandPlaylist,
                // so isSamePlaylist matches it against the service's copy.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.key = "Audio63078/playlist_44";
                playlistexpander = playlistexpander.fromResources(this, R.array.Audio63078_track_files, R.array.Audio63078_track_titles, R.array.Audio63078_track_descriptions, R.array.Audio63078_track_types);
                playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistexpander.shuffleMode = getShuffleMode();
                playlistexpander.repeatMode = getRepeatMode();
                playlistexpander.playlistId = getClass().getName();
                playlist = playlistexpander.build();
                setupTrackList();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyThemeColors take the toolbar theme's text colour as the accent.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it loads; their contents are set
     * in onPrepareDialog each time they are shown.
     */
    @Override  // android.app.Activity
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(0x104000a, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds and prepares a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
    }

    /**
     * Removes share when disabled and refresh when no refresh is needed; a spinner requested
     * before the menu existed starts once refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            Object shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ((MenuItem) (shareItem)).setShowAsAction(2);
                if (shareItem != null) {
                    ((MenuItem) (shareItem)).setShowAsAction(2);
                    ((MenuItem) (shareItem)).setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // needRefreshAction must be set before the menu is built, which onCreate and the restored
        // bundle do.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuinflater, menu);
    }

    /**
     * Cancels the running info fetch and drops the service reference.
     */
    @Override  // android.app.Activity
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share, stop, refresh, the repeat submenu items and go-to-current-track return true when
     * handled; the shuffle items and anything unhandled also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.share:
                String text = "";
                // The service's text is used unless empty or the no-track message; a remote item
                // also gets its URI, and without a service track the playlist's current item is
                // described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, new Object[] {
                            nowPlayingText
                        });
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        String prefix = text;
                        if (prefix.length() > 0)
                            prefix = (new StringBuilder()).append(prefix).append(" ").toString();
                        String withUri = prefix;
                        withUri = (new StringBuilder()).append(withUri).append(audioitem.uri).toString();
                        text = withUri;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = buildNowPlayingText(playlist.getCurrentItem());
                String shareText = text;
                handled = true;
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, new Object[] {
                        StationNames.getName(this, selectedIndex)
                    });
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.refresh:
                handled = true;
                // The scroll row is saved first, so setupTrackList can return to it after the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio63078_activity_title);
                break;

            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // receives them.
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(menuitem);
        else
            return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, Shoutcast, description) shows its heading,
     * rule and text only when its string is non-empty. For dialog 3 it starts the info fetch for
     * pendingInfoItem: stream metadata for live streams, asset file info for assets and stream
     * info for other URIs.
     */
    @Override  // android.app.Activity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    String shownTitle;
                    // A null or empty title shows the no-title string instead.
                    if (title != null && title.length() > 0)
                        shownTitle = trackInfoTitle;
                    else
                        shownTitle = getString(R.string.track_has_no_title);
                    titleText.setText(shownTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Every section is set to VISIBLE or GONE each time, because the same dialog view
                // is reused across items.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied after layout through post, so a recreated
                        // dialog returns to the saved position.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if (id == 3) {
            AudioItem audioitem = pendingInfoItem;
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the fetch and shows the dialog at once with
                    // empty metadata.
                    if (hasChangedHtml(audioitem.uri)) {
                        pendingInfoItem = audioitem;
                        ShoutcastInfoListener metadataCallback = new ShoutcastInfoListener(this, audioitem);
                        MetadataFetchTask metadatafetchtask = new MetadataFetchTask(metadataCallback);
                        pendingTask = metadatafetchtask;
                        metadatafetchtask.execute(new String[] {
                            audioitem.uri
                        });
                    } else {
                        showTrackInfo(audioitem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = audioitem;
                    TrackInfoResultListener infoCallback = new TrackInfoResultListener(this, audioitem);
                    // Both non-live tasks report to the same TrackInfoResultListener for this
                    // item.
                    if (audioitem.isAsset()) {
                        AssetInfoTask assettrackinfotask = new AssetInfoTask(infoCallback);
                        pendingTask = assettrackinfotask;
                        try {
                            String path = audioitem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes asset paths when set: folder "audio"
                            // and URI "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            android.content.res.AssetFileDescriptor assetFd = getAssets().openFd(path);
                            assettrackinfotask.execute(new AssetFileDescriptor[] {
                                assetFd
                            });
                        } catch (IOException ioexception) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // TrackInfoRunnable is posted instead of running the task.
                            ioexception.printStackTrace();
                            pendingTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoRunnable(this, audioitem));
                        }
                    } else {
                        StreamInfoTask streaminfotask = new StreamInfoTask(infoCallback);
                        pendingTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            audioitem.uri
                        });
                    }
                }
            } else
            if (handler != null)
                handler.post(new TrackInfoErrorRunnable(this));
        }
    }

    /**
     * Checks the submenu items matching the current modes; any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkedId;
                MenuItem checkedItem;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    checkedId = R.id.shuffle_mode_off;
                else
                    checkedId = R.id.shuffle_mode_on;
                checkedItem = shuffleMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId;
                MenuItem checkedItem;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return   super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups from requestStoragePermissionAndSet and map to
     * sound types 1, 2 and 4; a result of 0 (granted) sets the sound for pendingItemIndex.
     */
    @Override  // android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1: // '\001'
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setItemAsSound(pendingItemIndex, 1);
                break;

            case 2: // '\002'
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setItemAsSound(pendingItemIndex, 2);
                break;

            case 3: // '\003'
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setItemAsSound(pendingItemIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every request code, granted or not.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, a manager status of EXPANDED expands again and SAVED reloads
     * with the fixed age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio63078_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override  // android.app.Activity
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
     * Stores the pending fetch item, dialog state and texts, refresh flags and the title so
     * onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while dialog 2 is showing; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless already bound or binding, binds the cache
     * service, registers the three local receivers, then refreshes the controls from whatever
     * service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind when onStart runs again before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection calls syncCache once connected.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created only when its field is null; onStop unregisters it and clears
        // the field.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.brirotec.touba.Audio63078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirotec.touba.Audio63078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brirotec.touba.Audio63078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brirotec.touba.Audio63078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brirotec.touba.Audio63078.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Runs before the connection arrives, so with no service it shows the reset no-track
        // state.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache pass, unbinds both
     * services, unregisters receivers, drops the cached title view and seek bar, and stops the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving, so two SAVE requests for the same file do not
        // overlap.
        if (playlistExpandable && !Audio63078_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is reset together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override  // android.app.Activity
    protected void onUserLeaveHint() {
    }
}
