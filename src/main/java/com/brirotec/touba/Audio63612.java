/*
 * Runs an audio section screen: a RecyclerView playlist with transport buttons, a seek bar,
 * shuffle and repeat indicators, per-track context menus and a Track Info dialog. Playback lives
 * in AudioService and downloads in AudioCacheService. Both are bound in onStart and unbound in
 * onStop, and their replies arrive through LocalBroadcastManager receivers that the same two
 * callbacks register and unregister. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio63612_PlaylistManager, whose broadcasts swap in the new list, sync
 * it with the service and rebuild the adapter. The playlist, audioService and audioCacheService
 * fields are the shared state read across the class, and most service actions first check that the
 * service's playlist is the same as this one. Shuffle and repeat modes are stored in shared
 * preferences and read back ahead of any playlist or service setting.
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
import com.brirotec.touba.CacheItem.CacheState;
import com.brirotec.touba.Playlist.AdvanceReason;
import com.brirotec.touba.Playlist.PlaylistSource;
import com.brirotec.touba.Playlist.RepeatMode;
import com.brirotec.touba.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons. PlaylistAdapter
 * calls back into it through onItemClick and onCreateItemContextMenu, so row taps and long presses
 * all land in this class.
 */
public class Audio63612 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one gate is shared by every instance of this activity and survives recreation;
     * shouldShowAds asks it on each call.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /** The audio service receiver. */
    private AudioServiceReceiver audioServiceReceiver;
    /** The set ringtone service receiver. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** The playlist manager receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** The progress bar. */
    private SeekBar seekBar;
    /** The status. */
    private String statusText;
    /** The audio service. */
    private AudioService audioService;
    /** The background color. */
    private int backgroundColor;
    /** The cache service. */
    private AudioCacheService audioCacheService;
    /** The flag indicating the audio cache service is bound to this activity. */
    private boolean cacheServiceBound;
    /** The metadata loader. */
    private PlaybackTimer metadataLoader;
    /** The Local broadcast manager. */
    private LocalBroadcastManager broadcastManager;
    /** The selected track index. */
    int selectedIndex = -1;
    /** The cache sync task. */
    private CacheSyncTask cacheSyncTask;
    /** The track info view. */
    private View trackInfoView;
    /** The track info scroll position. */
    int trackInfoScrollY;
    /** The track info: title. */
    String trackInfoTitle;
    /** The track info: album. */
    String trackInfoAlbum;
    /** The track info: artist. */
    String trackInfoArtist;
    /** The track info: year. */
    String trackInfoYear;
    /** The track info: shoutcast. */
    String trackInfoShoutcast;
    /** The track info: description. */
    String trackInfoDescription;
    /** The flag indicating the Track Info dialog is showing. */
    boolean showingTrackInfo;
    /** The pending request code. */
    private int pendingRequestCode = -1;
    /** The pending: playlist item index. */
    private int pendingItemIndex = -1;
    /** The track item for which to show Track Info. */
    AudioItem pendingTrackItem;
    /** The async task for getting track info. */
    TrackInfoTask trackInfoTask;
    /** The previous bad HTML received while trying to get SHOUTcast info. */
    volatile String lastBadHtml;
    /** The player type. */
    private PlayerType playerType = PlayerType.STREAM;
    /** The playlist. */
    private Playlist playlist;
    /**
     * True when the track resource arrays call for the playlist manager's expandable playlist. In
     * that case onStop saves the playlist and onRestart reloads or re-expands it. The value is
     * carried across recreation in the saved state under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another one behind it.
     */
    private Toast toast = null;
    /** The flag indicating playback should start automatically when playlist is ready. */
    private boolean autoPlayPending;
    /** The flag indicating this activity is being retained. */
    private boolean activityRetained;
    /** The user interface: active control color. */
    private int activeColor = -0x20000001;
    /** The user interface: inactive control color. */
    private int inactiveColor = -0x20000001;
    /** The recycler view. */
    protected RecyclerView recyclerView;
    /** The layout manager. */
    protected LinearLayoutManager layoutManager;
    /** The flag indicating the service is bound. */
    private boolean serviceBound = false;
    /** The flag indicating the service is binding. */
    private boolean serviceBinding = false;
    /** The refresh menu item. */
    private MenuItem refreshMenuItem;
    /** The indicator for starting the progress animation when the refresh menu item is ready. */
    private boolean startProgressWhenReady;
    /** The flag indicating there should be a Refresh menu item. */
    private boolean needRefreshAction;
    /** Flag: show the "Set as Ringtone" menu item. */
    private boolean showRingtoneMenu = true;
    /** Flag: show the "Set as Notification Sound" menu item. */
    private boolean showNotificationMenu = true;
    /** Flag: show the "Set as Alarm Sound" menu item. */
    private boolean showAlarmMenu = true;
    /** Flag: show the "Share" menu item. */
    private boolean showShareMenu = true;
    /** Flag: show the "Share" action bar item. */
    private boolean showShareAction = true;
    /** The now playing track blink on/off flag. */
    private boolean nowPlayingBlinkOn = false;
    /** The handler for posting to the UI thread from background threads. */
    private final Handler handler = new Handler();
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;
    /** The display rotation. */
    private int displayRotation = -1;
    /** The current time text view. */
    private TextView currentTimeView;
    /** The total time text view. */
    private TextView totalTimeView;
    /** The track title. */
    private TextView trackTitleView;
    /** The track number to start playing automatically when playlist is ready. */
    private int autoPlayTrack = -1;

    /**
     * Connection to the {@link AudioService}.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on every bind, including rebinding after onStop. The service comes from the
        // binder's serviceRef and may be null, which each later step checks before using it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // This refresh runs before the playlist handover below, so isPlayingPlaylist still
            // compares against the list the service held before this connection was made.
            refreshPlaybackUi();

            if (audioService != null) {
                // When the service is already paused on this playlist, the current-time blink
                // restarts so the paused state shows as soon as the screen reconnects to the
                // service.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            // Handover rule: a service with no playlist or an empty one takes this activity's
            // list. A service already holding the same playlist keeps its copy and this activity
            // adopts it, so both share the current index and state. A service playing a different
            // playlist is left untouched, and its playback goes on.
            if (playlist != null && audioService != null) {
                // If the service already has a matching playlist, use it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Clearing the start position and autoplay keeps the handover from resuming or
                    // starting playback on its own; playback starts only through the playTrack
                    // calls below.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's instance so row highlighting follows
                    // the track that the service advances to.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track number from the launching intent wins over the generic autoplay flag.
                // Both are cleared afterwards so a later reconnection does not start playback
                // again. For example, an AutoPlayTrack extra of 3 plays row 3 once and resets
                // autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed after the sync because the resolve methods read the
            // saved preference first and only then fall back to the playlist and the service.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the audioService reference itself is dropped in
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache service is pointed at its data file and asked to prefetch this section's
            // file, and only then does syncCache walk the playlist against the cache entries.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio63612_cache.dat");
            // The cache sync starts here and from setupRecyclerAdapter; CacheSyncTask does nothing
            // while audioCacheService is null, so running it before this point would change no
            // state.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Receiver for broadcasts issued by {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playlist-related broadcasts: playlist loaded, not loaded, saved, expanded and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Each action compared here must also be added to the filter built in onStart, or the
         * broadcast never reaches this receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio63612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It asks whether the service has
                // no playlist or holds the list this activity had, which decides below whether the
                // service also gets the freshly loaded one.
                boolean isMatchToServicePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so any fallback reads the old list. They are
                // then stamped onto the loaded list so it follows the current user settings
                // instead of the modes stored with the file.
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio63612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before the adapter is built lets the carried-over current index and
                    // player state show on the first draw. It also lets setupRecyclerAdapter
                    // compare against the service's updated playlist when it decides on autoplay.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // The loaded list, now carrying the current modes, is handed back to the
                    // manager's SAVE action through savePlaylist.
                    savePlaylist();

                    // A second handover for the case where the service had no playlist or held
                    // this activity's old one; startPosition is reset to 0 as in the other
                    // handovers.
                    if (isMatchToServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The refresh comes after the handover so isPlayingPlaylist compares against
                    // the list the service now holds.
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.brirotec.touba.Audio63612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist again from the resource files.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio63612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a load, taken before the swap. No savePlaylist follows in this
                // branch, because expandPlaylist already asks the manager to save after expanding.
                boolean isMatchToServicePlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio63612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (isMatchToServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when the manager has no current playlist, so the refresh spinner
                // never outlives a finished expansion.
                stopRefreshAnimation();
            } else if ("com.brirotec.touba.Audio63612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirotec.touba.Audio63612.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, and valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING changes the
                // screen here, by stopping the spinner; other statuses are ignored.
                String status = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Populate the track popup menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // With no playlist or an invalid position the menu stays empty. A valid position whose
        // item is null still gets the default header and the sound and share entries further down.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // The group id picks the action and the item id carries the list position.
                    // onContextItemSelected decodes both: 6 is track info, 1 ringtone, 2
                    // notification, 3 alarm, 4 share, 11 to 19 the copy and playback entries.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                    // Cache entries follow the item's copy: play or delete it, cancel it while it
                    // downloads, otherwise stream or download it.
                    if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // getItem is used without a null check, so the cache service must return
                        // an entry for any URI it is asked about.
                        CacheItem cacheItem = audioCacheService.getItem(item.uri);
                        if (cacheItem.downloaded) {
                            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                        } else if (cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING) {
                            contextMenu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                            contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        } else {
                            contextMenu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                        // Pause and stop appear only when this row is the service's current track
                        // in this same playlist, and pause only while it is playing. Rewind below
                        // is offered for every downloadable non-live track.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            if (audioService.isPlaying()) {
                                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, as judged by hasTelephony; the
                // notification, alarm and share entries depend only on their flags.
                if (showRingtoneMenu && hasTelephony()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public String[] getActivityClasses() {
        // The class list is read from a string array resource on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets the name of the section.
     */
    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored so no playback is
        // attempted for them.
        if (position < 0) {
            return;
        }

        // A tap always starts playback of that row, which takes the service over to this playlist
        // even if another section was playing.
        playTrack(position);

        String eventName = buildEventName();
        String label = getString(R.string.Audio63612_activity_title);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio63612_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void reloadAds() {
        super.reloadAds();
        // After the base reload, the content ad in contentAdLayout is loaded again, the same call
        // onCreate makes.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // This event is received when the user returns from the Write Settings activity.
        switch (requestCode) {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission. If the permission is now granted and both pending
            // values are set, the set-as-sound request moves on to the storage check; otherwise
            // the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        // The base class sees every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service even if the service was
                    // playing another section, then starts its play action at the playlist's
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = buildEventName();
                    String track = getString(R.string.Audio63612_activity_title);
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
                // When the service is on this playlist it moves the track itself. Otherwise only
                // the local current index moves and the list redraws, without starting playback;
                // with no playlist at all a toast reports it.
                if (isPlayingPlaylist()) {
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states, while repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each step shows a toast naming the new mode and
                // stores it in preferences.
                if (resolveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = resolveRepeatMode();
                switch (mode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position was encoded in the item ID.
        final int position = menuItem.getItemId();
        // The item ID is the list position and the group ID the action, as set in
        // onCreateItemContextMenu. A position of -1 and any unknown group go to the base class.
        if (position != -1) {
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                // Track info only stores the item and shows progress dialog 3; onPrepareDialog
                // then starts the fetch for pendingTrackItem.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Setting a sound passes through two permission steps: WRITE_SETTINGS first when
                // it is missing, then storage, then setAsSound. The group ID 1, 2 or 3 doubles as
                // the permission request code that onRequestPermissionsResult reads back.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // describeTrack builds the share text from title, tags and URI;
                                // only an empty result falls back to the station name for
                                // selectedIndex.
                                String msg = describeTrack(item);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The send activity is started only when the share intent was built; the
                        // two error paths leave it null and show a toast instead.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:
                    // Download the item, then play it.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // Android keeps it apart from earlier ones with the same action
                            // instead of returning an existing one.
                            int pendingId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            // The intent handed to the cache service starts AudioService's PLAY
                            // action for this row, carrying the track index, player type, playlist
                            // ID, the manager's prefix and, when present, the title.
                            Intent resultIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this,
                                    AudioService.class);
                            resultIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
                            resultIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                resultIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            resultIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio63612_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                resultIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                            }
                            // A second PendingIntent, which starts the manager's load of the
                            // playlist file, rides inside the play intent.
                            Intent loadIntent = Audio63612_PlaylistManager.createLoadIntent(this, "Audio63612_playlist.json");
                            resultIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent resultPendingIntent = PendingIntent.getService(this, pendingId, resultIntent, 0);
                            // getService with flags 0 creates or returns a PendingIntent; a null
                            // result is reported as the audio service being unavailable.
                            if (resultPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the cache
                                // service is started with a DOWNLOAD intent carrying the URI, the
                                // autoplay flag and the play intent.
                                if (audioCacheService != null) {
                                    // Direct the cache service to download the item.
                                    audioCacheService.download(item.uri, false, true, resultPendingIntent);
                                } else {
                                    // Start the cache service to download the item and play it afterwards.
                                    intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                    startService(intent);
                                }
                                String eventName = buildEventName();
                                String track = getString(R.string.Audio63612_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: the same two paths as for download-and-play, with AUTOPLAY false
                // and no play intent.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Direct the cache service to download the item.
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                // Start the cache service to download the item.
                                intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
                                intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Direct the cache service to cancel the item.
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Deleting the download uses the bound service when present, otherwise a DELETE
                // intent carrying the URI.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Direct the cache service to delete the item.
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                // Start the cache service to delete the item.
                                intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brirotec.touba.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Play and Play stream both go through playTrack the same way; nothing here tells
                // them apart.
                case 14:
                case 15: {
                    playTrack(position);
                    String eventName = buildEventName();
                    String track = getString(R.string.Audio63612_activity_title);
                    break;
                }

                // Pause and stop act only when the row is still the service's current track of
                // this playlist, checked again here since the menu was built.
                case 16:
                    if (audioService != null) {
                        if (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        if (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind on the playing row seeks the service to 0 and resets the cached progress.
                // On any other row only the cached progress is reset, which needs the cache
                // service. The list redraws only when one of these ran.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            int location = 0;
                            audioService.seekTo(location);
                            if (audioCacheService != null) {
                                String streamUri = playlist.getUri(position);
                                audioCacheService.setProgress(streamUri, location);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                String streamUri = playlist.getUri(position);
                                audioCacheService.setProgress(streamUri, 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Every handled group consumes the selection.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio63612_activity_title);

        // The music controls are inflated from a ViewStub; setInflatedId(-1) leaves the inflated
        // layout with its own root ID instead of giving it a new one.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            View inflated = controls.inflate();
            // A null return indicates the view was not inflated.
            if (inflated == null) {
                // View was not inflated, so hide it.
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons makes the same lazy lookup
        // if they are still null.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Create the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its content, so it can skip full
        // relayouts when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved state.
        boolean gettingTrackInfo = false;
        // Restored fields must use the same keys that onSaveInstanceState writes, or they come
        // back null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the track item for which to show Track Info.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status text is shown again at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay track is read only on a fresh launch, so recreating the activity after a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; the playTrack paths in onServiceConnected and
        // setupRecyclerAdapter read and clear it.
        autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is requested from its file
        // and a fixed one is built here from the resource arrays. If it is loading, its broadcast
        // will deliver the list, so only the refresh flags are set and the spinner restarts while
        // it expands.
        if (!Audio63612_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63612_track_types,
                    R.array.Audio63612_track_files);
            if (playlistExpandable) {
                // An expandable playlist gets the refresh menu item. The load request passes a
                // maximum age of 0 while Track Info is showing or being fetched, and 86400000 ms,
                // which is 24 hours, otherwise.
                needRefreshAction = true;
                // Request a load, which may result in re-expanding the playlist if the old file has expired.
                requestPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // resolved modes and the class name as playlist ID, and shown at once through
                // setupRecyclerAdapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio63612/playlist_61";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio63612_track_files,
                        R.array.Audio63612_track_titles,
                        R.array.Audio63612_track_descriptions,
                        R.array.Audio63612_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            // On recreation the flags already came from the saved state, so they are computed only
            // on a fresh launch.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio63612_track_types,
                        R.array.Audio63612_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Audio63612_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            // Dialog 2 is the Track Info view, whose fields onPrepareDialog fills on every show.
            // OK and cancel both clear showingTrackInfo, which onSaveInstanceState persists across
            // recreation.
            case 2:
                // Create the Track Info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;

            // Dialog 3 is an indeterminate progress dialog shown while track info loads.
            // Cancelling it aborts the fetch and removes the dialog, so the next showDialog(3)
            // builds a fresh one and onPrepareDialog starts a new fetch.
            case 3:
                // Create the Progress dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                // Set the Progress dialog message.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Set the Progress dialog to be indeterminate.
                progressDialog.setIndeterminate(true);
                // Set the dialog to allow the getTrackInfo task to be cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancel the task.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its own icon, or removed from the menu
        // when the share action is off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share action.
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set. A spinner requested before
        // the menu existed starts here, now that refreshMenuItem is known.
        if (needRefreshAction) {
            // Get the menu item for animating the refresh.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clear the refresh menu item field.
            refreshMenuItem = null;
            // Remove the refresh menu item.
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu finishes the menu and supplies the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancelling the track info task and dropping the pending item stop a late result from
        // showing dialogs on this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The service reference is cleared here rather than on disconnect.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items count as handled only when a playlist is present; shuffle items set the
        // mode but stay unhandled, so the base class also sees them.
        boolean handled = false;
        // Handle item selection.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Refresh saves the list position and player state, then rebuilds the playlist through
            // the manager; the spinner starts inside expandPlaylist.
            case R.id.refresh: {
                // Save the list view and the player state.
                saveListState();
                expandPlaylist();
                String eventName = buildEventName();
                String track = getString(R.string.Audio63612_activity_title);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String message = "";
                // Share text prefers the service's now-playing text unless it is the no-track
                // placeholder, and appends the URI for remote items. Without a service track it
                // describes the playlist's current item, and an empty result falls back to the
                // station name. For example, now-playing Song on a remote item gives the
                // listening-to text for Song, a space and the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no current item, which leaves the message empty
                    // and triggers the station-name fallback.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        message = describeTrack(currentItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }
        // Anything not handled above goes to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // List position and player state are saved on every pause so restoreListPosition can
        // scroll back later.
        saveListState();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is retained across a configuration change.
        activityRetained = false;
    }

    @Override
    protected void applyColors(int newColor, int controlColor) {
        // -1 keeps the current background; the control color is always reapplied, where -1 again
        // means theme colors.
        if (newColor != -1) {
            backgroundColor = newColor;
            // Update the controls panel's background color.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(controlColor);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2:
                // Fields are filled only while showingTrackInfo is set. The title falls back to
                // the no-title text; artist, album, year, SHOUTcast and description each show
                // their heading, divider and text when non-empty and hide all three otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        View tempView;
                        TextView textView;
                        tempView = trackInfoView.findViewById(R.id.title_text);
                        if (tempView != null) {
                            textView = (TextView) tempView;
                            String text = trackInfoTitle;
                            if (text == null || text.length() == 0) {
                                text = getString(R.string.track_has_no_title);
                            }
                            textView.setText(text);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        String text = trackInfoArtist;
                        if (text != null && text.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        text = trackInfoAlbum;
                        if (text != null && text.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        text = trackInfoYear;
                        if (text != null && text.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        text = trackInfoShoutcast;
                        if (text != null && text.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        text = trackInfoDescription;
                        if (text != null && text.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the Track Info dialog's scroll position.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posting defers the scroll until the ScrollView has been laid
                                    // out, since the offset it can reach depends on the measured
                                    // content.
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
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // Starts the fetch for the pending item. Live streams query SHOUTcast metadata,
                // other tracks read tags from the asset or stream. With nothing pending, the
                // progress dialog is removed through a post, after this prepare call has returned.
                if (pendingTrackItem != null) {
                    // Get Track Info for the selected track.
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL is the one that last failed skips the query and
                        // shows the item's own info with empty metadata.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    // Success hands off to showTrackInfo, which swaps the progress
                                    // dialog for Track Info on the UI thread.
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // -3 and -1 remember the stream, so it is not asked again.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            // Stored so that the progress dialog's cancel listener and onDestroy
                            // can cancel it.
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Show Track Info with no ICY metadata.
                            showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Tag results go through the handler, created with the activity on the UI
                        // thread, so the dialog work runs there. fillTrackInfo with empty metadata
                        // clears the fields, then the item title and the tag values replace them
                        // before dialog 2 shows.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist,
                                    final String year) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(item, ShoutcastInfo.empty());
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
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
                                AssetFileDescriptor afd;
                                String fileName = item.uri;
                                // Assets live under the playlist folder when one is set: folder
                                // audio and file a.mp3 open as audio/a.mp3.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                // openFd throws IOException for a missing asset or one it cannot
                                // map, such as a compressed file. The fetch is then abandoned, the
                                // progress dialog removed and the file name shown in a toast.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live tracks are read from their URI by StreamInfoTask,
                            // with the same listener as assets.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Remove the Progress dialog.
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

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat submenu items that match the resolved
        // modes are checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkedItem = (resolveShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem itemToCheck;
                itemToCheck = shuffleMenu.findItem(checkedItem);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = resolveRepeatMode();
                // OFF is the checked item if the mode matches no case below.
                int checkedItem = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck;
                itemToCheck = repeatMenu.findItem(checkedItem);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission; a grant runs setAsSound for the pending
        // row with the matching sound type. Other codes go to the base class, and the pending
        // request is cleared in every case, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the pending request data.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return: EXPANDED status starts a new
        // expansion, SAVED a load with the 24-hour age limit, and any other status nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio63612_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Indicate that this activity is being retained.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the activity state for onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is in flight, matching the null check
        // onCreate uses to detect one.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no value
        // is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Update any shared preferences that may have changed.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags guard the bind so that a bind already in progress is not started again;
        // onStop resets them after unbinding.
        if (!serviceBound && !serviceBinding) {
            // Bind to (and start) the service.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.brirotec.touba.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start unless already bound; its connection callback
        // then runs syncCache.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so a start and stop cycle never registers one twice.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio63612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio63612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio63612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio63612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio63612.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed on start even though the service may not be bound yet;
        // onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop when it is expandable and no save is already running.
        if (playlistExpandable) {
            if (!Audio63612_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled so it stops before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Stop listening for audio service broadcasts.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for SetRingtoneService broadcasts.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening for playlist manager broadcasts.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped; setTrackTitle and refreshPlaybackUi look them up again on
        // next use.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // A running sync is cancelled before a new one starts; the new task gets this activity
        // through its field before execute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache and the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the task reads the activity's playlist and services directly from
         * its background thread.
         */
        Audio63612 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Rules: a downloaded flag is checked against the file, and a DOWNLOADED state without
            // the flag becomes downloaded or NONE by file presence. Queued items start downloading
            // when auto-download is on. With the player bound, PLAYING or STREAMING items that are
            // not its current track become STOPPED while the current one takes the player's state.
            boolean statusChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Service is bound.
                    // Synchronize the cache status with the player's current item.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty placeholder stands in;
                    // every later state change for the current item also requires
                    // isPlayingThisPlaylist.
                    AudioItem playerItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate through the play list.
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item so syncCache and onStop can stop it
                    // mid-pass.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        // Get the next item in the play list.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Indicate if this is the player's current item.
                            boolean isSelectedItem = item.isSameAs(playerItem);

                            if (activity.audioCacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Verify whether the cached file still exists.
                                    if (!activity.doesCachedFileExist(cacheItem, cacheEnabled)) {
                                        // The cached file no longer exists.
                                        // Clear the Downloaded flag.
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        statusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (activity.doesCachedFileExist(cacheItem, cacheEnabled)) {
                                        // Item has a cached file.
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // Item has no cached file.
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }

                                CacheState status = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is a downloadable non-live track.
                                if (downloadEnabled && status == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isSelectedItem)) {
                                    // The item does not match the player's current item.
                                    activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                    statusChanged = true;
                                }
                            }

                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change otherwise.
                            if (isPlayingThisPlaylist && isSelectedItem) {
                                // Set the item state to match the player's state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    statusChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service is not bound.

                    // Iterate through the play list.
                    int count = activity.playlist.size();
                    // Without the player, only downloaded flags and states are checked against the
                    // files; nothing is set to STOPPED, PLAYING or PAUSED.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        // Get the next item in the play list.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            CacheItem cacheItem;
                            if (activity.audioCacheService.hasCacheEntry(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.doesCachedFileExist(cacheItem, cacheEnabled)) {
                                        // Item has a cached file.
                                        // No change is needed.
                                        continue;
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                    }
                                    statusChanged = true;
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (activity.doesCachedFileExist(cacheItem, cacheEnabled)) {
                                        // Item has a cached file.
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        // Item has no cached file.
                                        activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    statusChanged = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }

            // Return the flag indicating the list needs refreshing.
            Object result = statusChanged;
            // The Boolean tells onPostExecute whether any state changed.
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean statusChanged = (Boolean) result;
            // Runs on the UI thread; the list redraws only for a pass that was not cancelled and
            // changed something.
            if (!isCancelled() && statusChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void applyThemeColors(int controlColor) {
        // Determine the active color.
        if (controlColor == -1) {
            int activeColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (activeColorId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activeColorId));
            }
        } else {
            activeColor = controlColor;
        }
        inactiveColor = activeColor;
        int inactiveColorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (inactiveColorId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, inactiveColorId), activeColor);
        }

        // Transport buttons, the title and both time labels use the active color.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the indicator tint colors.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        // Both indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator tint them active when their mode is on.
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the total time.
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's playlist, so
            // playback from another section leaves these controls alone.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                int audioStream = intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                PlaybackState state = PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button, ends the blink
                    // and clears the title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        updateCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        showCurrentTime();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Preparing shows the now-playing text and the pause button and resets the
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        updateCurrentTime("0:00");
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole control panel, which also reschedules the
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    default:
                        break;
                }

                // The list redraws on every state change so its row indicator follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until seekBar has been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    updateCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. While stopped, a new text is replaced by
                // an empty title unless the screen already shows no-track, matching the Stopped
                // case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message changes nothing.
                String message = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The type defaults to a ringtone; soundTypeName throws for any type other than
            // ringtone, notification or alarm.
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, soundTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, soundTypeName(type)));
            }
        }
    }

    /**
     * Saves the playlist to its file.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.brirotec.touba.Audio63612.PlaylistManager.action.SAVE", null, this,
                Audio63612_PlaylistManager.class);
        // The intent carries only the file name; the playlist itself reaches the manager through
        // the static setCurrentPlaylist call made before startService.
        playlistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63612_playlist.json");
        Audio63612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * @param value the text
     */
    private void updateTotalTime(String value) {
        // The view is looked up once and cached; onStop clears the title and seek bar caches but
        // not this one.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * @param value the text
     */
    private void updateCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void showCurrentTime() {
        // The blink stops only once the current time view has been looked up.
        if (blinkTask != null && currentTimeView != null) {
            // Stopping the blink alone could leave the view hidden mid-blink, so its visibility is
            // reset as well.
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blink timer task for blinking the current time.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view when the flag is on and hides it otherwise, then flips the
            // flag: first tick hides, the next shows.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(nowPlayingBlinkOn ?
                        View.VISIBLE : View.INVISIBLE);
                nowPlayingBlinkOn = !nowPlayingBlinkOn;
            }
        }
    });

    /**
     * Update the current track info.
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState can carry the
        // title across recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local current index moves even when playback cannot start.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter there is no item and nothing is sent to
        // the service.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The service takes this playlist from the start of the track, without autoplay, and
            // its play action receives the row index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear the title so the next update will freshen up the screen.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it, and
            // onServiceConnected then refreshes the controls. Otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops once playback stops
     * or seekBar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        updateCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        updateCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Enabled only while the service plays this playlist; otherwise everything resets to
            // 0:00, the no-track title, the play button and a redrawn list.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when nothing meaningful shows, so a
                    // message or error already on screen stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String time = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    updateCurrentTime(time);

                    time = "0:00";
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    updateTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist; the current time
                // label follows the drag whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                updateCurrentTime(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                updateCurrentTime("0:00");
                updateTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();

                // Refresh the adapter to clear its playing item indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this activity's playlist; playing another
        // section's list still shows play. For example, isPlaying true on another playlist gives
        // showPlayButton true.
        boolean showPlayButton = !(isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayButton) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        // Whether the service's playlist counts as this one is decided by isSamePlaylist.
        return (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private String soundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid here.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Assume this is a phone, unless a TelephonyManager object exists and its
        // phone type is PHONE_TYPE_NONE.
        boolean phone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return phone;
    }

    private boolean canWriteSettings() {
        // Below API level M the answer is always true, with no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        // Returns true if external storage is mounted, false otherwise.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh animation, or remembers to start it when the menu item is ready.
     */
    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing the flag also cancels a spinner that was still waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * Builds the "listening to" text for a track.
     */
    private String describeTrack(AudioItem item) {
        // Format: title with artist, album and year in parentheses, comma separated, skipping
        // empty ones; remote items add a space and their URI. For example, title T, artist A and
        // year Y give T (A, Y). Without a title the URI is used, and a null item yields an empty
        // text inside the listening-to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Requests loading the playlist file, if it is not older than the given age.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The manager gets the file name and maximum age; this class handles its answer as the
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent playlistIntent = new Intent("com.brirotec.touba.Audio63612.PlaylistManager.action.LOAD", null, this,
                Audio63612_PlaylistManager.class);
        playlistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63612_playlist.json");
        playlistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Fills in the Track Info fields from the item and its SHOUTcast info.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // With metadata, the song title follows the item title after a blank line, and the
        // SHOUTcast text lists online or offline status, current and unique listeners, peak,
        // maximum and bitrate, one per line. Status 0 counts as offline.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared here; a file's tags fill them in afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the Track Info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared at once; the dialog swap is posted to the UI
        // thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        // Shuffle on gets the active tint; sequential or any other mode gets the plain icon and
        // the inactive tint.
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            // The local list reshuffles each time shuffle is set. The service's list is reshuffled
            // too unless it already has the local order, which keeps both in step when the service
            // shares this list.
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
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
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by enum name under PLAYLIST_MODE; commit writes
                // synchronously, so loadShuffleMode sees it at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon active,
            // ALL_TRACKS the plain icon active.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // The mode goes to the service, the local list, the indicator and the REPEAT_MODE
        // preference, in that order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument; back
        // dismissal goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks whether the URL differs from the one that last returned bad HTML.
     */
    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so no metadata fetch starts for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestStoragePermission(int requestCode, int itemIndex) {
        // The pending request is recorded first because the answer arrives later, in
        // onRequestPermissionsResult or through the rationale dialog.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Without storage permission, a rationale dialog comes first when Android asks for one and
        // requests again on OK; otherwise the system dialog opens at once. With permission, the
        // sound is set immediately and the pending request cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio63612.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Hands the new playlist to the service, carrying over the current track and player state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is handed over directly. Otherwise, unless the
        // service list matches the current one, a different playlist ends the method, and the same
        // playlist gets its current index carried over: from the service's index when it still
        // points at the player's item, else by searching the new list by item and then by URI. The
        // new list also takes the service's player state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // First, try using the service's current index.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    // For example, service index 4 that still points at the playing item keeps 4;
                    // if it does not, the playing item's index in the new list is used, and -1
                    // leaves the current index unchanged.
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex),
                            audioService.getCurrentItem())) {
                        // Try using the player item to find the item index.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            itemIndex = newPlaylist.indexOf(audioItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // Ensure the playlist's state matches the service's player state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is made lazily and reused; empty or null messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // OK opens the system write-settings screen for this package with request code 50,
        // answered in onActivityResult; Cancel or back clears the pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.brirotec.touba"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Sets the track as ringtone, notification or alarm sound.
     */
    private void setAsSound(int itemIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and telephony for ringtones; each failure shows its own toast and ends the
        // method.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the sound type;
                    // its outcome comes back through SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private static String buildEventName() {
        // Lower-cases the section type, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the playlist again from the resource arrays.
     */
    private void expandPlaylist() {
        // Expansion runs in the manager service from the four resource array IDs and saves
        // afterwards; the result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent playlistIntent = new Intent("com.brirotec.touba.Audio63612.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63612_PlaylistManager.class);

        // Unlike the builder in onCreate, no resource arrays are added here; its playlist with
        // key, source, modes and ID becomes the manager's current playlist before the intent
        // starts.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio63612/playlist_61";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = resolveShuffleMode();
        playlistBuilder.repeatMode = resolveRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audio63612_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        playlistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio63612_track_files);
        playlistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio63612_track_titles);
        playlistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio63612_track_descriptions);
        playlistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio63612_track_types);
        playlistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63612_playlist.json");
        playlistIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates or updates the list adapter and starts any pending playback.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio63612));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Then the saved scroll position is restored and the cache states synced again for the new
        // list.
        restoreListPosition();
        syncCache();
        // Pending autoplay starts only when the service is stopped, or paused on a different
        // playlist, since && binds tighter than ||. A service playing, or paused on this same
        // playlist, keeps its state; both autoplay values are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, kept apart from getPreferences, which restoreListPosition and
        // saveListState use.
        return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode resolveRepeatMode() {
        // The stored preference wins; the playlist, then the service, then OFF serve only when no
        // preferences are returned.
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode resolveShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // A missing entry defaults to OFF; a stored name that matches no RepeatMode makes valueOf
        // throw.
        return preferences != null ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity; a missing position scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list position and the player state.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible, together with
            // the playlist's player state name and current index.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Checks whether caching is enabled and the item's cached file exists.
     */
    boolean doesCachedFileExist(CacheItem cacheItem, boolean cacheEnabled) {
        // With caching disabled every file counts as missing, so a sync clears downloaded flags.
        if (!cacheEnabled) {
            return false;
        }
        String fileName = cacheItem.fileName;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

}
