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
import android.text.format.DateUtils;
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
 * The activity is the click listener for the control buttons and the item-click and context-menu
 * listener for the playlist rows, so onClick, onItemClick, onCreateItemContextMenu and
 * onContextItemSelected are the entry points for user input. The audio service may be absent at
 * any of these points, and each path checks audioService before using it.
 */
public class Audio67605 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Static, so one gate is shared by every instance of this screen; shouldShowAds asks it
     * whether ads may appear.
     */
    private static AndromoActivity.AdGate adChecker = new AndromoActivity.AdGate();

    /**
     * Registered in onStart for the service's state, position, title, track and error broadcasts
     * and unregistered in onStop, so the screen only follows playback while it is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
			/* What's the intent's action? */
            final String action = intent.getAction();

			/* Make sure we're supposed to be playing. */
            if (!Audio67605.this.isPlayingThisPlaylist()) return;

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
				/* Extract the state. */
                final String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        /* The audio stream is being prepared. */
					    /* If we have an audio service, get the track name from it. */
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        // The buttons switch to the playing look while the stream is still
                        // preparing, so the pause button is shown during buffering; the time
                        // restarts at "0:00" because the new stream starts from its beginning.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        /* Playback has been stopped. */
                        resetSeekBar();
                        // A stop ends the blink started by a pause, so stopBlinking also makes the
                        // current time visible again.
                        updatePlayPauseButtons(false);
                        stopBlinking();
					    /* If the title isn't the no-track one, clear the title, otherwise leave it. */
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        /* Playback has started. */
                        Audio67605.this.updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        /* Playback has been paused. */
                        updatePlayPauseButtons(false);
                        // While paused the current time blinks; the next Playing, Preparing or
                        // Stopped state calls stopBlinking.
                        startBlinking();
                        break;
                    default:
                        break;
                }

			    /* Let the visible item(s) know that things have changed. */
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows draw per-track play and cache state, so they are redrawn after every
                // state change; recyclerView is set in onCreate and used here without a null
                // check.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                /* The playback position has changed. Extract the position. */
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updatePlaybackUi takes from getDuration; a missing extra reads as 0.
                    final int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			    /* Extract the new track title. */
                String titleText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");

			    /* If it's blank, set it to the no-track text. */
                if (titleText == null || titleText.length() == 0) {
                    // Example: an empty title extra shows the no-track string; a real title is
                    // blanked instead when the service is stopped and the screen is not already
                    // showing the no-track string.
                    titleText = getString(R.string.no_track);
                } else if (Audio67605.this.audioService != null
                        && Audio67605.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio67605.this.statusText != null
                        && !Audio67605.this.statusText.equals(getString(R.string.no_track))) {
				    /* The audio player is stopped, so don't show the title. */
                    titleText = "";
                }

			    /* Update the UI with the new title. */
                final String title = titleText;
                setTrackTitle(title);
            } else if (!"com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this body: TRACK_CHANGED is registered in onStart, but the
                // negated test lets it fall through with no effect. A null message leaves the
                // current title in place.
                final String message = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Applies playlists produced by Audio67605_PlaylistManager, which returns them through the
     * static getCurrentPlaylist handoff rather than in the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the manager's broadcast action; LOADED and EXPANDED install a new list,
         * NOT_LOADED asks for an expansion, and ERROR may stop the refresh spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brirotec.touba.Audio67605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because isSamePlaylist must compare the
                // service's list with the old one. It is true when the service is bound and holds
                // either no list or this screen's list.
                final boolean serviceBusy = Audio67605.this.audioService != null
                        && (Audio67605.this.audioService.getPlaylist() == null
                        || Audio67605.this.audioService.getPlaylist().isSamePlaylist(Audio67605.this.playlist));
                // The modes are read before the swap, so the saved preferences (or the old list)
                // decide shuffle and repeat rather than whatever the loaded list carried.
                final Playlist.RepeatMode repeatMode = Audio67605.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio67605.this.getShuffleMode();
                final Playlist newPlaylist = Audio67605_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current list and the UI untouched.
                if (newPlaylist != null) {
                    Audio67605.this.playlist = newPlaylist;
                    Audio67605.this.playlist.repeatMode = repeatMode;
                    Audio67605.this.playlist.shuffleMode = shuffleMode;

                    /* Copy the playlist to the audio service. */
                    Audio67605.this.syncServicePlaylist(Audio67605.this.playlist);

                    // refreshPlaylistView points the adapter at the new list, restores the scroll
                    // position, restarts the cache pass and may start autoplay.
                    Audio67605.this.refreshPlaylistView();
                    Audio67605.this.updateIcons();
                    // Writes the newly loaded list back to the same file name that loadPlaylist
                    // reads.
                    Audio67605.this.savePlaylist();

                    /* Update the audio service's playlist if it was busy with this one. */
                    if (serviceBusy) {
                        Audio67605.this.audioService.setPlaylist(Audio67605.this.playlist);
                        // The start position is reset whenever the service is handed a list, here
                        // and at every other setPlaylist call in this class.
                        Audio67605.this.audioService.startPosition = 0;
                    }

				    /* Bring the playback fields of the activity up to date. */
                    Audio67605.this.updatePlaybackUi();

                    // The reload rebuilt the time view state, so a paused session starts blinking
                    // again.
                    if (Audio67605.this.audioService != null && Audio67605.this.isPlayingThisPlaylist()
                            && Audio67605.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio67605.this.startBlinking();
                    }
                }
                return;
            }
            // The manager could not supply a saved list, so an expansion is requested instead; its
            // answer comes back as PLAYLIST_EXPANDED.
            if ("com.brirotec.touba.Audio67605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    /* Expand the playlist immediately. */
                Audio67605.this.expandPlaylist();
                return;
            }
            // Follows the same steps as PLAYLIST_LOADED, except that it does not save the list
            // itself (expandPlaylist asks the manager to save after expanding) and it stops the
            // refresh spinner even when no list came back.
            if ("com.brirotec.touba.Audio67605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                /* Note whether the audio service is busy with this playlist before
                 * replacing it with the new one. */
                final boolean serviceHasQueue = Audio67605.this.audioService != null
                        && (Audio67605.this.audioService.getPlaylist() == null
                        || Audio67605.this.audioService.getPlaylist().isSamePlaylist(Audio67605.this.playlist));

                /* Make note of the current playlist's settings. */
                final Playlist.RepeatMode repeatMode = Audio67605.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio67605.this.getShuffleMode();

			    /* Get the expanded playlist. */
                final Playlist newPlaylist = Audio67605_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio67605.this.playlist = newPlaylist;
                    Audio67605.this.playlist.repeatMode = repeatMode;
                    Audio67605.this.playlist.shuffleMode = shuffleMode;

                    /* Copy the playlist to the audio service. */
                    Audio67605.this.syncServicePlaylist(Audio67605.this.playlist);

                    Audio67605.this.refreshPlaylistView();
                    Audio67605.this.updateIcons();

                    /* Update the audio service's playlist if it was busy with this one. */
                    if (serviceHasQueue) {
                        Audio67605.this.audioService.setPlaylist(Audio67605.this.playlist);
                        Audio67605.this.audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist is removed here whether or not the
                // expansion produced a list.
                Audio67605.this.stopRefreshing();
                return;
            }
            // PLAYLIST_SAVED is registered in onStart but is passed over by this negated test;
            // only ERROR goes on to read the status.
            if (!"com.brirotec.touba.Audio67605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirotec.touba.Audio67605.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING stops the spinner; other statuses are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio67605.this.stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reports the outcome of a SetRingtoneService request started by startSetRingtone as a short
     * toast naming the sound type.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The default of 1 equals RingtoneManager.TYPE_RINGTONE. getSoundTypeName throws
            // IllegalArgumentException for any type other than ringtone, notification or alarm.
            final int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Index handed to StationNames.getName when share text has to fall back to a station name;
     * starts at -1.
     */
    int selectedIndex = -1;
    private int controlsColor;
    /**
     * Remember which sound (1 ringtone, 2 notification, 3 alarm) and which track a permission
     * request is for, so the request can resume in onActivityResult or onRequestPermissionsResult;
     * -1 means nothing is pending, and each outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The last text passed to setTrackTitle. Other methods compare it with the no-track string to
     * decide whether a now-playing title may replace it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * One Toast is created lazily and reused by showToast.
     */
    private Toast toast = null;

    /**
     * When true, the first track plays as soon as both the service and the list are ready;
     * onCreate clears it and refreshPlaylistView or onServiceConnected clears it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private boolean shareOptionEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * startProgressWhenReady records a startRefreshing call made before that item existed, so the
     * spinner can be started once the menu is built.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * True when the track resources describe a list the playlist manager expands, which is loaded
     * and saved through the manager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * showingTrackInfo and the trackInfo fields below hold the content of the track info dialog
     * (id 2); they are saved in onSaveInstanceState and restored in onCreate so the dialog
     * survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog (id 3) is fetching. The fetch listeners compare it
     * by identity, so a result for a cancelled or replaced request is dropped.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URI of a live stream whose metadata fetch failed with code -3 or -1; hasNewHtml returns
     * false for it, so the next info request shows the item without metadata instead of fetching
     * again.
     */
    volatile String lastBadHtml;
    /**
     * The list shown on screen; null until built or loaded, and after onServiceConnected it can be
     * the very object the service plays.
     */
    private Playlist playlist;
    private PlaybackTimer pendingTimer;
    /**
     * Set first thing in onCreate, because onStart and onStop use it to register and unregister
     * the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Starting values only: onCreate calls applyColors(-1), which replaces both from the theme.
     * Active controls use the primary color, inactive shuffle and repeat indicators the secondary
     * one.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Each flag decides whether the matching context menu entry is added and whether its handler
     * acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with no Looper argument, so its posts run on the thread that builds the activity,
     * where the dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra of the launching intent, read only on first
     * creation; onServiceConnected or refreshPlaylistView, whichever first has both service and
     * list, plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /** Receives state change events from the audio service. */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /** Receives state change events from the playlist manager. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Defines callbacks for binding to the audio service. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder must be a ServiceBinder; the service reference it holds is checked for null
        // by every step below that uses it.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            /* Store the audio service and binding state. */
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            /* Update the UI. */
            Audio67605.this.updatePlaybackUi();
            // A rebind while this list is paused restores the blinking time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

		    /* If there's a playlist in the audio service, update the activity. */
            if (Audio67605.this.playlist != null && audioService != null) {
			    /* Get the audio service's playlist. */
                final Playlist newPlaylist = audioService.getPlaylist();
                // Three outcomes: the service holds a non-empty list matching ours, which is
                // adopted; the service has no tracks, so it is given ours; or it holds another
                // screen's list, which is left alone.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (Audio67605.this.playlist.isSamePlaylist(newPlaylist)) {
				        /* The playlists are compatible, so replace the old one with the new. */
                        Audio67605.this.playlist = newPlaylist;
                        // The service's list is kept because it carries the index and state of
                        // what is actually playing; startPosition and autoplay are cleared so the
                        // rebinding starts nothing by itself.
                        Audio67605.this.audioService.startPosition = 0;
                        Audio67605.this.audioService.setAutoPlay(false);

				        /* Update the adapter's playlist. */
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
				    /* Give the audio service our playlist. */
                    audioService.setPlaylist(Audio67605.this.playlist);
                    // The same reset as in the adopted case, so handing over a list never starts
                    // playback here.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over the play-first-track flag,
                // and both are cleared so a later rebind does not play again. With no list yet,
                // both are kept for refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    Audio67605.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending == true) {
                    /* Play the first track if desired. */
                    Audio67605.this.playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag changes; audioService still points at the old object until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /** Defines callbacks for binding to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // CacheSyncTask skips its work while cacheService is null, so syncCache only runs once
            // the reference is stored.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio67605_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // pendingTimer is cleared together with the cache binding.
            cacheBound = false;
            pendingTimer = null;
        }
    };

    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while a connection is still outstanding.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The running cache pass, if any; onStop cancels it and syncCache replaces it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // An AsyncTask instance can execute only once, so every pass is a new task; cancelling the
        // previous one means only the newest pass redraws the list.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        // The activity must be assigned before execute, since doInBackground reads its fields at
        // once.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /** Blinks the current time while playback is paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Every tick flips blinkVisible, so successive ticks alternate the current time between
        // shown and hidden; stopBlinking forces it back to visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Which visibility the next blink tick applies.
     */
    private boolean blinkVisible = false;

    /**
     * Polls the service once a second; it reschedules itself only while isPlaying is true, so a
     * pause or stop ends the loop until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 means the service has none yet; the seek bar clamps the
                        // value to its start and the label shows "0:00".
                        seekBar.setProgress(currentPosition);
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
     * Runs one reconciliation pass over the list: it checks each track's cache entry against the
     * file on disk and, when the service is bound, against what the service is playing. It returns
     * whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio67605 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            // The pass reads the activity's fields from the background thread; thePlaylist only
            // gates the work, while the loops read activity.playlist again.
            final Playlist thePlaylist = activity.playlist;
            boolean viewChanged = false;
            // Without a list or a bound cache service there is nothing to compare, and the pass
            // reports no change.
            if (thePlaylist != null && activity.cacheService != null) {
                final boolean cacheFiles = CacheSettings.isCacheEnabled();
                final boolean downloadFiles = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another list, a placeholder item stands in for the
                    // current one, and no track counts as current because both later uses of
                    // currentTrack also require playing.
                    final boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playing == true) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    /* Check the status of all tracks and report changes. */
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;
                            final boolean currentTrack = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.hasCacheEntry(itemUri)) {
                                /* Make sure a cached item is really associated with a file that exists. */
                                final CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // Example: an entry flagged downloaded whose file was deleted, or
                                // any downloaded entry once caching is turned off, is flagged not
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    /* If the file doesn't exist or we don't want to keep cache files
                                     * anymore, mark the item as uncached. */
                                    if (!(cacheFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        viewChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    /* Mark the item as cached if its file exists, otherwise reset it. */
                                    if (cacheFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    viewChanged = true;
                                }

                                /* Update state depending on the request status. */
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading, but
                                // only for downloadable items that are not live streams.
                                if (downloadFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !currentTrack)) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // no longer playing becomes STOPPED.
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    viewChanged = true;
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playing == true && currentTrack == true) {
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming() == true) {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused (for example stopped or
                                        // preparing): the mark is left as it is and the row is not
                                        // counted as changed.
                                        continue;
                                    }
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                }
                                viewChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag is reconciled; play marks
                    // are left untouched.
                    final int count = activity.playlist.size();

                    /* Check the status of all tracks and report changes. */
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;

                            if (activity.cacheService.hasCacheEntry(itemUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (cacheFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        // Flag and file agree, so this track needs no update and
                                        // does not count as a change.
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                viewChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }

            // True when at least one entry was changed or re-marked, which is what makes
            // onPostExecute redraw.
            return viewChanged;
        }

        @Override
        protected final void onPostExecute(final Boolean viewChanged) {
            // Runs on the main thread; the list is redrawn only for a pass that was not cancelled
            // and changed something.
            if (!isCancelled() && viewChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Checks the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                // Modes without a case of their own fall to the "off" item.
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilds the playback controls from the service's current state; called from onStart, on
     * service connection, on Playing broadcasts, after a reload and after playTrack.
     */
    private void updatePlaybackUi() {
		/* Get the seek bar; it may not exist. */
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call because onStop clears the field; a layout
        // without one leaves the controls untouched.
        if (seekBar == null) return;

		/* The seek bar is only active while the audio service plays this playlist. */
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // Without a prepared track the seek bar is enabled but held at the start.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

			    /* If there's no text in the status text view, set it to the
			     * now-playing text. */
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // The now-playing text replaces the title only when the title is unset,
                    // unknown to the view, or the no-track string, so an error message shown by
                    // the receiver is not overwritten.
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int currentPosition;
                String timeText;
                currentPosition = audioService.getPosition();
                // -1 means the service has no position yet, shown as the start and "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                int duration = audioService.getDuration();
                // The same -1 rule applies to the duration; the maximum set above is taken from
                // getDuration as it is.
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                }
                else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);

                // Starts the once-a-second poll that moves the seek bar while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                /* Nothing is prepared. Reset the seek bar. */
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call. Only user drags have fromUser set, so the
            // progress set by the poll or by position broadcasts never seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser == true && audioService != null) {
                        // The seek goes to the service only while it still plays this list;
                        // otherwise only the label follows the thumb.
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            // audioService is non-null on this branch, so its playing flag picks the play or pause
            // button.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
    		/* The seek bar cannot be used. */
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // The no-track string marks the title as replaceable by the next now-playing text.
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows drop any playing mark when this list is not the one in the service.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * False whenever the service or the list is missing. Example: with another screen's list in
     * the service it is false, so seeking, prev/next routing, the pause button and the service
     * receiver all treat this screen as idle.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    private void stopBlinking() {
        // Setting the view visible matters because the blinker may have stopped during its hidden
        // phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // The field is cleared in onStop, so the view is looked up again if needed; without one
        // only the time label is reset.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(final boolean playing) {
        /* Show the pause button only while this playlist is playing. */
        final boolean showPause = playing && isPlayingThisPlaylist();

        // The buttons are looked up lazily because this can run before onCreate's lookup or in a
        // layout without them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible. Example: another screen's list is
            // playing, so showPause is false and the play button shows.
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is passed through
     * setCurrentPlaylist, which has to happen before startService.
     */
    private void savePlaylist() {
        // The file name is the one loadPlaylist and expandPlaylist use, so the next load reads
        // what this saves.
        final Intent serviceIntent = new Intent("com.brirotec.touba.Audio67605.PlaylistManager.action.SAVE",
                null, Audio67605.this, Audio67605_PlaylistManager.class);
        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67605_playlist.json");
        Audio67605_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /** Hands the given playlist to the audio service, keeping its current track if possible. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a bound service or a new list nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.matches(this.playlist)) {
                    // The service is on an unrelated playlist: return without handing it this list
                    // and without resetting startPosition, so another screen's playback is left
                    // alone.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    /* Try to find the current track in the new playlist, so we
                     * can make the new playlist consistent with the old one. */
                    int oldTrackIndex = serviceList.getCurrentIndex();
                    // The service's own index is used only when the item at that index is the one
                    // it is playing; otherwise the current item is looked up in the new list,
                    // first as an item and then by URI.
                    if (oldTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(oldTrackIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays the track with URI "b.mp3" at index 3 of
                            // the old list; if the new list holds it at index 5, the new list's
                            // current index becomes 5.
                            oldTrackIndex = newPlaylist.indexOf(currentItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The new list takes over the service's playback state, which saveScrollPosition
                // later stores.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no list, when matches() held, or when the lists are the
            // same; the handover always comes with a start position of 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * False for a null or empty name or without the cache service; otherwise it asks whether the
     * file exists at the path the service gives for that name.
     */
    private boolean cacheFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looked up lazily; unlike the title view and seek bar, this field is not cleared in onStop.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    private void setTrackTitle(final String titleText) {
        // The text is recorded even when the view cannot be found, because other methods compare
        // statusText with the no-track string and onSaveInstanceState stores it.
        this.statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(titleText);
    }

    @Override
	protected final void applyColors(final int alphaColor, final int spotColor) {
        // -1 means no controls color, leaving the control bar's background as it is.
        if (alphaColor != -1) {
		    /* Update the controls. */
			this.controlsColor = alphaColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.controlsColor);
		}

		/* Update the spot colors. */
        applyColors(spotColor);
	}

	/**
	 * -1 asks for the toolbar theme's text color; any other value is used as the primary color
	 * directly.
	 */
	private void applyColors(final int theColor) {
        /* Work out the colors. */
        if (theColor == -1) {
            final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute, primaryColor keeps its previous value.
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.primaryColor = theColor;
        }
        // The secondary color starts equal to the primary and is derived from the theme when one
        // is set.
        this.secondaryColor = this.primaryColor;
        final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }

        /* Update the image icons. */
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        // Playback buttons and time and title texts take the primary color; the shuffle and repeat
        // indicators take the secondary one, which updateShuffleIcon and updateRepeatIcon raise to
        // primary when their mode is active.
        if (playIcon != null) playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        /* Update the text labels. */
        TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(this.primaryColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.primaryColor);

        ImageView iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null) iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) iconView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) iconView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) iconView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.primaryColor);
	}

    /**
     * One preferences file holds both the shuffle and the repeat mode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences theSettings = getAudioPreferences();
        if (theSettings != null) {
            // A default name is supplied, so a missing value reads as SEQUENTIAL; a stored value
            // that is not a constant name makes valueOf throw.
            final String shuffleMode = theSettings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        // Reached only when no preferences object is returned.
        return null;
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        /* Update the current playlists. */
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the screen's list; turning it off only sets the field
            // here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }
        final Playlist audioPlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports it does not
                // already match the screen's list, so a list that shares the screen's order is not
                // reshuffled a second time.
                if (this.playlist == null || audioPlaylist.hasSameOrder(this.playlist) == false) audioPlaylist.shuffle();
            }
        }

        /* Update the icons. */
        updateShuffleIcon(shuffleMode);

        /* Save the new shuffle mode. */
        final SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously and returns once the value is stored.
                editor.commit();
            }
        }

        // The menu paths pass null, so only the indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * The saved preference wins; since loadSavedShuffleMode supplies a default, the list, service
     * and SEQUENTIAL fallbacks apply only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
			if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Below API 23 the write-settings permission is granted with the app, so the answer is true.
     */
    private boolean canWriteSettings() {
        /* True until proven otherwise. */
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            /* In Marshmallow, we need to check whether we have this permission. */
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
		}

        return canWrite;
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio67605_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        /* Add the layout. */
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The group id is the action code that onContextItemSelected switches on and the item id is
     * the track index, which is how each entry carries its track.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (this.cacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // The cache entry is used without a null check, and its downloaded flag and
                    // state pick the play, stream, download and cancel entries.
                    final CacheItem cacheItem = this.cacheService.getItem(audioItem.uri);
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
                    // Pause and stop are offered only for the current track of this list while the
                    // service holds it; pause only while it is playing.
                    if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        if (this.audioService.isPlaying())
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // An index with no item gets a generic header but still receives the sound and
                // share entries below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The sound entries are added outside the cache check, so live streams get them too;
            // startSetRingtone refuses those with a toast.
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indexes (such as RecyclerView.NO_POSITION, -1) are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getString(R.string.Audio67605_activity_title);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences theSettings = getAudioPreferences();
        if (theSettings != null) {
            final String mode = theSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A default name is supplied, so a missing value reads as OFF; a stored value that is
            // not a constant name makes valueOf throw.
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Same order as getShuffleMode: the saved preference wins, and the list, service and OFF
     * fallbacks apply only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
			if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service receives the mode through its setter, while the screen's list has its field set
     * directly; the preference is written last.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        /* Update the current playlists. */
        if (this.audioService != null) this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null) this.playlist.repeatMode = repeatMode;

        /* Update the icons. */
        updateRepeatIcon(repeatMode);

        /* Save the new repeat mode. */
        final SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Runs every time showDialog is called: for id 2 it fills the already created info view from
     * the trackInfo fields, for id 3 it starts fetching info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

		/* Figure out which dialog is being shown: 2 is the track info, 3 the progress dialog. */
        if (id == 2) {
            // The view only exists after onCreateDialog has built dialog 2.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }

                // Each optional section is a heading, a divider and a text shown or hidden
                // together. Example: an empty artist hides all three artist views.
                View sepView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (sepView != null) sepView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sepView != null) sepView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                sepView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (sepView != null) sepView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sepView != null) sepView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                sepView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (sepView != null) sepView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sepView != null) sepView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                sepView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (sepView != null) sepView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sepView != null) sepView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                sepView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (sepView != null) sepView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        /* Scroll the info dialog using a post. */
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out; restoring it immediately could be undone by that layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio67605.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (sepView != null) sepView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            /* If there's no pending item, the dialog will be dismissed. Otherwise, we start
			 * fetching the track information. */
            final AudioItem station = this.pendingItem;
            // No pending item means the request was cancelled or already answered, and the
            // progress dialog is removed.
            if (station != null) {
                if (station.type.isLiveStream()) {
                    // A stream whose last metadata fetch failed with code -3 or -1 skips the fetch
                    // and shows its info at once.
                    if (hasNewHtml(station.uri)) {
                        /* Go get the metadata. */
                        this.pendingItem = station;
                        // The listener runs when MetadataFetchTask finishes; showTrackInfo then
                        // swaps the progress dialog for the info dialog.
                        final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo result) {
							    /* Make sure the pending item hasn't changed meanwhile. */
                                if (pendingItem == station) {
                                    // The identity check drops a result for a request that was
                                    // cancelled or replaced while the task ran.
                                    showTrackInfo(station, result);
                                }
                            }

                            @Override
                            public void onError(final String url, final int errorCode) {
                                // Only codes -3 and -1 remember the stream; other failures are asked again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        final MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.infoTask = task;
                        // The task is kept in infoTask so the progress dialog's cancel listener
                        // and onDestroy can cancel it.
                        task.execute(new String[]{station.uri});
                        return;
                    }
                    /* The page hasn't changed since the last fetch, so show the info without metadata. */
                    showTrackInfo(station, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = station;
                // Shared by the asset and stream tasks. Null tags become empty strings, which
                // makes onPrepareDialog hide those sections, and the shoutcast section is emptied
                // because plain tracks have none.
                final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        Audio67605.this.pendingItem = null;
                        Audio67605.this.infoTask = null;
                        removeDialog(3);

                        /* Show the dialog. */
                        trackInfoTitle = station.title;
                        trackInfoDescription = station.description;
                        trackInfoShoutcast = "";
                        trackInfoArtist = (artist != null) ? artist : "";
                        trackInfoAlbum = (album != null) ? album : "";
                        trackInfoYear = (year != null) ? year : "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (station.isAsset()) {
                    // Assets are read through a file descriptor from the app's assets rather than
                    // through the item's URI.
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    this.infoTask = task;
                    try {
                        final String itemUri = station.uri;
                        final String theFolder = this.playlist != null ? this.playlist.folder : null;

                        // Example: folder "music" and URI "a.mp3" give the asset path
                        // "music/a.mp3"; an empty or missing folder uses the URI alone.
                        final String assetPath = (theFolder != null && !"".equals(theFolder))
                                ? theFolder + "/" + itemUri : itemUri;
                        // openFd throws IOException when the asset cannot be opened, which leads
                        // to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            // The dialog swap is posted to the handler rather than done inside
                            // onPrepareDialog; the item is shown with its title and description
                            // only.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    /* Show what we know about the item without its tags. */
                                    removeDialog(3);
                                    fillTrackInfo(station, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-live items are read from their URI by StreamInfoTask.
                final StreamInfoTask task = new StreamInfoTask(listener);
                this.infoTask = task;
                task.execute(new String[]{station.uri});
                return;
            }
            /* Dismiss the progress dialog in a post. */
            if (handler != null) {
                // The progress dialog is removed in a post so the removal happens after
                // onPrepareDialog has returned.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Example: with lastBadHtml set to a stream's URI, the same URI returns false and any other
     * non-null URI returns true; null returns false.
     */
    private boolean hasNewHtml(final String newPageUri) {
        return newPageUri != null && !newPageUri.equals(this.lastBadHtml);
    }

    /** Fills in the track info fields from the item and its stream metadata. */
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        String status;
        // ShoutcastInfo.empty() is compared by identity, so only that shared placeholder and null
        // count as having no metadata.
        if (result != null && result != ShoutcastInfo.empty()) {
            final String lf = System.getProperty("line.separator");
            // Example: item title "Station" and song title "Tune" give "Station", a blank line,
            // then "Tune".
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lf + lf + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // A non-zero status reads as online; the remaining lines show current and unique
            // listeners, peak, maximum and bitrate.
            status = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lf)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lf)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lf)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lf)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            status = "";
        }
        this.trackInfoShoutcast = status;
        // Stream metadata carries no artist, album or year, so those sections are emptied and
        // hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending request right away, then posts the dialog swap to the handler so it can
     * be called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    /* Get rid of the progress dialog. */
                    Audio67605.this.removeDialog(3);

                    Audio67605.this.fillTrackInfo(item, result);
                    Audio67605.this.trackInfoScrollY = 0;
                    Audio67605.this.showingTrackInfo = true;

                    /* Show the dialog. */
                    Audio67605.this.showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays; the reply
     * arrives at PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.brirotec.touba.Audio67605.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio67605_PlaylistManager.class);

        // The built playlist carries the key, source, modes and id to the manager through its
        // static slot, which must be set before startService.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67605/playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio67605_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource ids rather than values and reads the arrays itself.
        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67605_track_files);
        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67605_track_titles);
        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67605_track_descriptions);
        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67605_track_types);
        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67605_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not save.
        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Shows the spinner now, or defers it to onCreateOptionsMenu if the refresh item does not
        // exist yet.
        startRefreshing();
    }

    /**
     * Called whenever the list object changes; it also restarts the cache pass and performs any
     * pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as context and both row listeners;
            // later calls only swap its list.
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio67605));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();
        syncCache();

        // Without the service, autoPlayTrack and autoPlayPending are kept for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean currentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay happens only when the service is stopped, or paused on another list.
                // Example: if the service is paused on this same list, nothing starts and the
                // pause is kept.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played, so it cannot fire
                // later.
                autoPlayTrack = -1;
            } else {
                if (this.autoPlayPending == false) {
                    return;
                }
			    /* Autoplay the first track. */
                final boolean currentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Updates the shuffle and repeat icons from the current modes.
     */
    private void updateIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
	public void onDestroy() {
    	// A running info task is cancelled so its listener does not show a dialog on a destroyed
    	// activity.
    	if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The scroll position is written on every pause so restoreScrollPosition can return to it
		// after a reload.
		super.onPause();

		/* Make sure we save the current scroll position. */
        this.saveScrollPosition();

		this.retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending info request is saved so onCreate can treat it like a showing dialog.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view at save time; without a showing dialog the
        // stored offset is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* 50 is the request code for the write settings screen. */
		if (requestCode == 50) {
		    // The result code is not used; the permission is checked again directly.
		    if (canWriteSettings()) {
		        /* We got WRITE_SETTINGS permission, so continue with the operation we started. */
		        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
		            // Resumes with the sound type and track stored by
		            // requestWriteSettingsPermission.
		            setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
		        /* We didn't get WRITE_SETTINGS permission, so give up. */
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
		// The parent sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		/* Reload or re-expand the playlist. */
		if (this.playlistExpandable == true) {
			AdManager.refresh();
			// EXPANDED makes the list expand again; SAVED reloads the saved file with a maximum
			// age of one day; other statuses leave the list as it is.
			final PlaylistStatus status = Audio67605_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		final Intent serviceIntent = new Intent("com.brirotec.touba.Audio67605.PlaylistManager.action.LOAD", null,
                Audio67605.this, Audio67605_PlaylistManager.class);
		serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67605_playlist.json");
		serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

    /**
     * getPreferences uses a file private to this activity; without a saved index the list goes to
     * the top.
     */
    private void restoreScrollPosition() {
		/* Return to the previous saved location. */
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
		    /* Get the first visible index. */
            int index = preferences.getInt("listIndex", 0);

		    /* Apply the index now. */
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
	}

	private void saveScrollPosition() {
        if (this.layoutManager != null) {
            /* Save the position of the first visible item in the list. */
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example with an empty list or no fully visible row, is stored
            // as 0.
            if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;

            /* Save the index to a preferences file. */
            final SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    /* Save the playlist state if relevant. */
                    if (playlist != null) {
                        // The playback state and current index are stored next to the scroll
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
	}

	@Override
	public void onStart() {
		super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        /* Bind to the service if it's not already bound. */
        if (!serviceBound && !bindPending) {
            // bindPending is set before the call so a second onStart before the connection arrives
            // does not bind again.
            bindPending = true;
            final Intent serviceIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no pending flag; cacheBound turns true only when its connection
        // arrives.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        /* Start listening for state changes. */
        if (this.audioReceiver == null) {
            // TRACK_CHANGED is included in the filter but AudioServiceReceiver takes no action for
            // it.
            IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // broadcastManager must already be set by onCreate.
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        /* Receive ringtone notifications. */
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        /* Start listening for playlist manager events. */
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio67605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio67605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio67605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio67605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio67605.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        /* Update the UI. */
        updatePlaybackUi();
	}

    @Override
    public void onStop() {
        // Releases what onStart acquired, and saves an expandable list unless the manager is
        // already saving.
        super.onStop();

        if (playlistExpandable == true && Audio67605_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        /* We're not going to be synchronizing anymore. */
        if (cacheTask != null) {
            // A cancelled pass skips its redraw in onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound == true) {
            // bindPending is cleared together with serviceBound so the next onStart binds again.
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

        // The title view and seek bar are looked up again on the next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /** Called when the activity is first created. */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        // The order matters: the broadcast manager and views must exist before onStart registers
        // receivers and updatePlaybackUi reads the views.
        super.onCreate(savedInstanceState);

        /* Get the broadcast manager. */
        broadcastManager = LocalBroadcastManager.getInstance(this);

		/* Set the activity title. */
        setActivityTitle(R.string.Audio67605_activity_title);

        /* Inflate the controls. */
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is inflated from a stub; if inflation yields nothing, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        /* Get the RecyclerView for the playlist. */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the RecyclerView; the field is used without null checks here and
        // in the receivers.
        recyclerView.setHasFixedSize(true);

        /* Create a linear layout manager for the list. */
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

		/* Assume the information dialog won't be showing. */
        boolean showInfo = false;

		/* On a rotation, restore several variables. */
        if (savedInstanceState != null) {
            // showInfo also turns true when an info fetch was pending, which changes the load age
            // below.
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending item is restored so the progress dialog's onPrepareDialog can fetch again.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		    /* Restore the status text. */
            this.statusText = savedInstanceState.getString("StatusText");
            // The title view is filled again from the saved text.
            if (this.statusText != null) setTrackTitle(this.statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		/* Get the intent information. */
        final Intent intent = getIntent();
        // The launch extras are read only on first creation, so a rotation does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		/* Make sure we don't autoplay. */
        this.autoPlayPending = false;

		/* Start the playlist now. */
        if (Audio67605_PlaylistManager.isLoading(this) == false) {
            /* See whether the playlist is expandable or not. */
            this.playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio67605_track_types, R.array.Audio67605_track_files);

            // An expandable list is loaded through the manager and shown when PLAYLIST_LOADED
            // arrives.
            if (playlistExpandable) {
                /* Start the load process. */
                this.needRefreshAction = true;
                // Example: on a fresh start the saved file is accepted if it is no older than a
                // day; with the info dialog showing or pending, a maximum age of 0 is passed
                // instead.
                this.loadPlaylist(((this.showingTrackInfo == false && showInfo == false) ? DateUtils.DAY_IN_MILLIS : 0L));
            } else {
                /* Build the playlist from the track resources. */
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio67605/playlist_30";
                // A non-expandable list is built synchronously from the four track resource
                // arrays.
                final Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio67605_track_files,
                        R.array.Audio67605_track_titles, R.array.Audio67605_track_descriptions,
                        R.array.Audio67605_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                // The list exists at once here, so the view is filled without waiting for the
                // manager.
                this.playlist = trackExpander.build();

                /* Populate the track views. */
                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading, the expandable flag is worked out only on a
            // fresh start; on recreation it came from the saved state.
            if (savedInstanceState == null) {
			    /* We need a refresh action item if the playlist is expandable. */
                this.playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio67605_track_types, R.array.Audio67605_track_files
                );
                // A list still being expanded keeps the spinner running until the receiver stops
                // it.
                this.needRefreshAction = this.playlistExpandable;
            }

		    /* If the playlist is expanding, make sure we're refreshing. */
            if (Audio67605_PlaylistManager.isExpanding(this)) this.startRefreshing();
        }

		/* Let the volume keys control the music stream. */
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/* Initialize advertising. */
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		/* Keep track of the rotation at this point. */
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded when the display is available.
        if (display != null) this.rotation = display.getRotation();

        /* Apply the default colors. */
        this.applyColors(-1);
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon.
		if (this.shareOptionEnabled == true) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
			/* The options menu must not include the share item. */
            menu.removeItem(R.id.share);
		}

		/* Only an expandable playlist gets a refresh action. */
		if (this.needRefreshAction == true) {
            // The refresh item is kept so startRefreshing can swap in a spinner; a spinner
            // requested before this point starts now.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) this.startRefreshing();
        } else {
			/* The options menu must not include the refresh item. */
            this.refreshItem = null;
			menu.removeItem(R.id.refresh);
        }

		/* Call the parent and return the result as our own. */
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Without a refresh item the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


	private void stopRefreshing() {
        // The deferred request is cleared too, so a later menu build does not start a spinner.
        if (this.refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        this.startProgressWhenReady = false;
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, with its text replaced, instead of creating a new one per
			// message.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	@Override
	public void onClick(final View view) {
		if (view == null) return;

		// The control buttons are dispatched by view id; shuffle and repeat indicators also pass
		// through here.
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Play hands the whole list to the service and starts it at the list's current
				// index, or at 0 without a list.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				serviceIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getString(R.string.Audio67605_activity_title);
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, prev and next go to the service; otherwise only
			// the list's own cursor moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				return;
			}
			if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			/* Cycle through the repeat modes. */
			switch (getRepeatMode()) {
				// Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF.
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

	/**
	 * Called when an item in the options menu is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		/* Handle item selection */
		switch (item.getItemId()) {
		    // The scroll position is saved before the list is replaced, so the expanded list opens
		    // at the same place.
		    case R.id.refresh:
		    {
			    /* Save the current list position. */
			    this.saveScrollPosition();

                /* Refresh the playlist. */
                this.expandPlaylist();
                getEventName();

			    this.getString(R.string.Audio67605_activity_title);
			    break;
		    }
		    case R.id.stop:
            {
                /* Tell the audio service to stop. */
                if (this.audioService != null) {
                    this.startService(new Intent(
                            this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Repeat items count as handled only with a list; without one they go to super.
            case R.id.repeat_mode_off:
            {
                handled = false;
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                handled = false;
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                handled = false;
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            // The shuffle items leave handled false, so after the mode is set the item is also
            // passed to super.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share:
            {
                String shareText = "";
                // With a track in the service, the share text is its now-playing text plus the URI
                // for remote items.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // Without a service track, the list's current item is described; a list with
                    // no current index shares nothing from it.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        shareText = describeNowPlaying(currentItem);
                    }
                }
                // An empty text falls back to the station name for selectedIndex.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            default:
            {
                handled = false;
                break;
            }
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;

		switch (id) {
		    // Built once per dialog instance; onPrepareDialog fills trackInfoView each time it is
		    // shown.
		    case 2:
		    {
			    /* Inflate the track info view from its XML. */
			    this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                result = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo so a recreated
                                // activity does not reopen the dialog.
                                Audio67605.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
					        @Override
					        public void onCancel(DialogInterface dialog) {
                                Audio67605.this.showingTrackInfo = false;
					        }
				        })
                        .create();
                break;
		    }
            // Cancelling the progress dialog cancels the fetch and clears pendingItem, which makes
            // a late result from that task be ignored.
            case 3:
            {
                /* Show an indeterminate progress dialog. */
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio67605.this.infoTask != null) {
                            Audio67605.this.infoTask.cancel(true);
                            Audio67605.this.infoTask = null;
                            Audio67605.this.pendingItem = null;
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index placed there by onCreateItemContextMenu; the group id
		// selects the action.
		final int trackIndex = item.getItemId();
		AudioItem audioItem = null;

		// -1 is not a track index, so the item goes to the parent.
		if (trackIndex == -1) {
			/* Ignore the item. */
			return super.onContextItemSelected(item);
		}

        switch (item.getGroupId()) {
            case 16:
                /* Pause the track if it's the current one. */
                if (this.audioService != null && this.playlist != null) {
                    // Pause, stop and rewind act only when the service holds this list and the
                    // chosen row is its current track.
                    final boolean currentList =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (currentList) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(
                                this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                /* Stop the track if it's the current one. */
                if (this.audioService != null && this.playlist != null) {
                    final boolean currentList =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (currentList) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(
                                this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 18:
                /* Reset to the beginning of this track. */
                if (this.audioService != null && this.playlist != null) {
                    // The current track is rewound in the service and its cached progress reset;
                    // another track only has its cached progress reset, which needs the cache
                    // service.
                    boolean updateUi = false;
                    final boolean currentList =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (currentList) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        updateUi = true;
                    } else {
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            updateUi = true;
                        }
                    }

                    if (updateUi == true) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the downloaded copy through the bound cache service or, when unbound,
            // through a delete intent to it.
            case 19:
                /* Delete the requested item from the cache. */
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent serviceIntent =
                                    new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Groups 1 to 3 double as permission request codes: without write-settings permission
            // the user is sent to Settings first, and the request resumes in onActivityResult.
            case 1:
                if (this.ringtoneMenuEnabled == true) {
                    if (canWriteSettings() == true) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled == true) {
                    if (canWriteSettings() == true) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled == true) {
                    if (canWriteSettings() == true) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares the chosen row's description rather than the service's now-playing text.
            case 4:
            {
                if (this.shareMenuEnabled == true) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem indexItem = this.playlist.getItem(trackIndex);
                        if (indexItem != null) {
                            String shareText = describeNowPlaying(indexItem);

						    /* If we didn't get anything, just use the station's name. */
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, this.selectedIndex));
                            }

                            /* Show the share dialog. */
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            }
            // Storing the item before showDialog(3) is what makes onPrepareDialog start the fetch.
            case 6:
            {
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Plain download: the same live-stream and downloadable checks as the menu, with
            // autoplay off when sent as an intent.
            case 12:
            {
                if (this.playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.uri);
                        } else {
                            final Intent serviceIntent =
                                    new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Download then play: the cache service fires a PendingIntent to the audio service's
            // play action when the file is ready.
            case 11:
            {
                if (this.playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        /* Set up a pending intent that plays the track once it's downloaded. */
                        final int requestCode = IdGenerator.next();
                        final Playlist selectedPlaylist = playlist;
                        final String itemName = audioItem.title;

                        // The play intent carries the track index, the list id, the manager prefix
                        // and the title so the service can find the track later.
                        final Intent activityIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null,
                                Audio67605.this, AudioService.class);
                        activityIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                        activityIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            activityIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        activityIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio67605_PlaylistManager.getPrefix());
                        if (itemName != null && !itemName.isEmpty()) {
                            activityIntent.putExtra("com.brirotec.touba.extra.TITLE", itemName);
                        }

                        // A nested PendingIntent lets the service reload the saved list file
                        // before playing.
                        final Intent loadIntent = Audio67605_PlaylistManager.createLoadIntent(this, "Audio67605_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);
                        activityIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // PendingIntents that differ only in extras are treated as the same, so
                        // IdGenerator supplies a fresh request code for each one to keep them
                        // apart.
                        final PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, activityIntent, 0);

                        /* And download the current track with that handler. */
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent serviceIntent =
                                        new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getString(R.string.Audio67605_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 13:
            {
                if (this.playlist != null) {
                    if (this.cacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Play and stream both go through playTrack; whether the cached copy is used is
                // left to the service.
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio67605_activity_title);
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets the list's current index, hands the list to the service and sends a play intent for
     * that index; the service must be bound for anything to happen.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        final PlaylistAdapter theAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, so a missing adapter or an index outside it does
        // nothing beyond the index change.
        if (theAdapter != null) audioItem = theAdapter.getItem(trackIndex);
        if (audioItem != null && this.audioService != null) {
            /* Give the audio service this playlist. */
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            /* Start the new track. */
            final Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
                    null, Audio67605.this, this.audioService.getClass());
            serviceIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // The title view is looked up again on the next update.
            this.trackTitleView = null;
            // When the service is not bound, the same intent also binds it; onServiceConnected
            // then updates the UI, so this path returns early.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /* What type of request is this? */
        switch (requestCode) {
            case 1:
            {
                /* Was it granted? */
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the track stored by setSoundWithPermission; codes 1 to 3 map to the
                    // ringtone, notification and alarm types.
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                /* Was it granted? */
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                /* Was it granted? */
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                /* Let the parent handle any other requests. */
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        /* Reset the request code and track index. */
        permissionRequestCode = -1;
        // Both are reset whatever the result, including for requests the parent handled.
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a list, a valid index, not a live stream, and a
     * phone for ringtones; the first failure shows a toast. SetRingtoneReceiver reports the
     * result.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem theItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    theItem = this.playlist.getItem(trackIndex);
                }
                if (theItem != null) {
                    if (theItem.type.isLiveStream() == false) {
                        // Notification and alarm sounds do not need telephony; only the ringtone
                        // type does.
                        if (hasPhoneService() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", theItem);
                            serviceIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, appends the URI for remote
     * items, uses the URI when there is no title, and wraps the result in the listening_to string.
     */
    private String describeNowPlaying(final AudioItem currentItem) {
        String theString = "";
        if (currentItem != null) {
            String theTitle = currentItem.title;
            if (theTitle != null && theTitle.length() > 0) {
                theString = theTitle;

                String theArtist = currentItem.artist;
                String theAlbum = currentItem.album;
                String theYear = currentItem.year;
                boolean addHeader = false;

                if (theArtist != null && theArtist.length() > 0) addHeader = true;
                if (theAlbum != null && theAlbum.length() > 0) addHeader = true;
                if (theYear != null && theYear.length() > 0) addHeader = true;

                // Example: title "Song", artist "A", album "B" and no year give "Song (A, B)".
                if (addHeader == true) {
                    theString = theTitle + " (";
                    if (theArtist != null && theArtist.length() > 0) {
				        /* Include the artist. */
                        theString += theArtist;
                        if (theAlbum != null && theAlbum.length() > 0) {
				            /* Include the artist and album. */
                            theString += ", " + theAlbum;
                            if (theYear != null && theYear.length() > 0) {
				                /* Include the artist, album, and year. */
                                theString += ", " + theYear;
                            }
                        } else if (theYear != null && theYear.length() > 0) {
				            /* Include the artist and year. */
                            theString += ", " + theYear;
                        }
                    } else if (theAlbum != null && theAlbum.length() > 0) {
				        /* Include the album. */
                        theString += theAlbum;
                        if (theYear != null && theYear.length() > 0) {
				            /* Include the album and year. */
                            theString += ", " + theYear;
                        }
                    } else if (theYear != null && theYear.length() > 0) {
				        /* Include the year. */
                        theString += theYear;
                    }
                    theString += ")";
                }

                if (currentItem.isRemote()) {
                    if (theString.length() > 0) theString += " ";
                    theString += currentItem.uri;
                }
            } else {
                theTitle = currentItem.uri;
                if (theTitle != null && theTitle.length() > 0) {
                    theString = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, theString);
    }

    /**
     * True when no TelephonyManager is returned; false only when it reports no phone type.
     */
    private boolean hasPhoneService() {
        /* A device without telephony can't have a ringtone set. */
        boolean hasPhoneService = true;
        final TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The sound type and track are stored first because the answer arrives later in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(final int theRequestCode, final int trackIndex) {
        /* Store the track index and ask the user for WRITE_SETTINGS permission; if it's
         * granted, onActivityResult() uses the track index to set the sound. */
        this.permissionRequestCode = theRequestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                /* Go ask for permission in Settings; the answer arrives in onActivityResult(). */
                                final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.brirotec.touba"));
                                // 50 is the request code onActivityResult checks for.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                /* The user didn't grant permission. Reset everything. */
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the request before asking for storage permission, because the answer arrives in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void setSoundWithPermission(final int theRequestCode, final int trackIndex) {
        /* Writing the sound file needs the storage permission. */
        this.permissionRequestCode = theRequestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown first when Android reports the user declined before; the
            // request then uses the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        /* Ask for permission. The result arrives in onRequestPermissionsResult(). */
                                        ActivityCompat.requestPermissions(Audio67605.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        /* The user didn't grant permission. Reset everything. */
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                /* Request the permission. */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        theRequestCode);
            }
        } else {
            /* Perform the setting process now, and then reset the request code and track index. */
            switch (theRequestCode) {
                // With permission already granted, the sound is set at once and the pending values
                // are reset.
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * One handler serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener handler,
                                   final DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types.
     */
    private String getSoundTypeName(int theType) {
        int stringId;
        switch (theType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(theType)));
        }
        return getString(stringId);
    }

    /**
     * SEQUENTIAL shows the plain icon in the secondary color; SHUFFLE keeps the current drawable
     * and uses the primary color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int theColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    theColor = secondaryColor;
                    break;
                case SHUFFLE:
                    theColor = primaryColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            int theColor = secondaryColor;
            switch (repeatMode) {
                case OFF:
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    theColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    /* Repeating one song. */
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    theColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    /* Repeating all songs. */
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    theColor = primaryColor;
                    break;
            }
            // This SRC_IN filter is the one left on the image for every mode.
            image.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
