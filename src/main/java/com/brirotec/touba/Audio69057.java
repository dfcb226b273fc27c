/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, seek, previous, next,
 * shuffle and repeat controls, per-row context menus for playback, caching, track info, sharing
 * and system sounds, and track-info dialogs filled by background tasks. onStart binds AudioService
 * and AudioCacheService and registers three local broadcast receivers, and onStop undoes all of
 * it; the binder callbacks reconcile this screen's Playlist with the service's and run any pending
 * auto-play. The playlist is either built in place from resource arrays or requested from
 * Audio69057_PlaylistManager, whose broadcasts replace it and rebuild the adapter. Player actions
 * reach the service as startService intents, while state, position and title changes come back as
 * broadcasts that redraw the controls. Shuffle and repeat choices are kept in shared preferences
 * and take precedence over the playlist's own modes, and CacheSyncTask lines cache entries up with
 * files on disk and with the track being played.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own context-menu and
 * item-click listener for the PlaylistAdapter rows, so every user action on the list or the
 * controls enters through onClick, onCreateItemContextMenu, onContextItemSelected or onItemClick.
 */
public class Audio69057 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Static, so one gate is shared by every instance of the screen; shouldShowAds asks it with
     * the key "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. Almost every control
     * path checks it for null, because buttons and menus can be used before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, the cache actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService instead of calling
     * it directly.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only if the field is null, and onStop unregisters it and clears the field,
     * so a second onStart cannot register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * At most one sync pass is kept: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask syncTask;

    /**
     * seekBar and the view fields below are looked up lazily by findViewById; onStop clears
     * seekBar and trackTitleView so they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled from the trackInfo* fields
     * in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo* values are what dialog 2 shows; onSaveInstanceState stores them and onCreate
     * reads them back, so the dialog can be re-shown with the same text and scroll offset after
     * the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private int barColor;

    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null marks a fetch in
     * progress, and it is saved in the bundle so onCreate can tell that a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Holds whichever info task onPrepareDialog started, so the cancel listener of dialog 3 and
     * onDestroy can cancel it.
     */
    TrackInfoTask itemInfoTask;
    /**
     * Written by the metadata fetch error callback and read by isNewFailedUrl; volatile makes the
     * write visible to the reading thread.
     */
    volatile String lastFailedUrl;

    /**
     * When true, the first track is played once both the playlist and the playback service are
     * available; onServiceConnected and setupPlaylistAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Exists only when the options menu was built with needRefreshAction set; startRefreshing and
     * stopRefreshing swap a progress view in and out of it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh entry stays in the options menu; it is set only for playlists
     * that the manager can expand.
     */
    private boolean needRefreshAction;

    /**
     * Handed to StationNames.getName to name the station when the share text would otherwise be
     * empty.
     */
    int lastTrackIndex = -1;

    /**
     * The type is 1 for ringtone, 2 for notification sound and 3 for alarm; it also serves as the
     * request code of the storage permission request, which lets onRequestPermissionsResult map
     * the answer back to a sound type.
     */
    private int pendingPermissionType = -1; // Set to -1 when no pending request

    /**
     * Row index whose audio should become the system sound once the permissions are granted.
     */
    private int pendingPermissionTrack = -1; // Set to -1 when no pending request
    /**
     * True while dialog 2 is on screen; its OK and cancel handlers clear it, and when restored as
     * true onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * When true the playlist comes from Audio69057_PlaylistManager and is saved to JSON on stop;
     * when false it is built in onCreate straight from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private PlaybackTimer trackFetcher;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text put in the title view, kept even when the view is missing; it is saved in the
     * bundle and compared with the no_track string to decide whether a title should be replaced or
     * blanked.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so a quick run of mode changes replaces the message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and text; applyThemeColors recomputes it from the theme or from
     * the content color it is given.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from primaryColor in
     * applyThemeColors.
     */
    private int secondaryColor = -536870913;
    /**
     * Set by the connection callback and cleared in onStop and on disconnect.
     */
    private boolean playbackBound = false;
    private boolean cacheBound;
    /**
     * Set when a bind has been asked for but not yet connected, so onStart does not bind a second
     * time; onStop resets it together with playbackBound.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide which sound and share entries the context menu offers and whether their
     * handlers act; their starting values here switch the three sound entries off and sharing on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean optionsShareAllowed = true;
    private boolean marqueeVisible = false;
    /**
     * A no-argument Handler is tied to the looper of the thread that creates the activity, so
     * info-task callbacks post their dialog work through it onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start;
     * onServiceConnected or setupPlaylistAdapter plays it and resets it to -1.
     */
    private int autoPlayTrack = -1; // Set to -1 when no pending request

    /**
     * On connect the screen and the service agree on one playlist: if the service already holds a
     * non-empty list that is the same as this screen's, the screen adopts the service's instance;
     * if the service holds nothing or an empty list, it is given this screen's list. In both cases
     * playback is not started by the handover itself, only by a pending auto-play request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef; it may come back null,
            // which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playbackBound = true;
            // Controls are drawn first from the service's current state, before the playlist is
            // reconciled.
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Using the service's object rather than a copy means index and state changes
                    // made by the service show up in the adapter without further syncing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it takes this screen's list with
                    // start position 0 and auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent takes priority over the generic
                // first-track request; both flags are cleared so setupPlaylistAdapter does not
                // start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // saved preferences first, so they show the persisted choice even when the service's
            // list differs.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            playbackBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Like the playback connection, the service instance is taken from the binder's
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The sync pass is started only after selectFile and prefetch, so it runs against the
            // cache files just named.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio69057_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackFetcher = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer marqueeRunnable = new BlinkTimer(new Runnable() {
        // Each tick flips currentTimeView between visible and invisible; the tick rate is set by
        // BlinkTimer, and showStatusText stops it and forces the view visible so it is not left
        // hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(marqueeVisible ? View.VISIBLE : View.INVISIBLE);
                marqueeVisible = !marqueeVisible;
            }
        }
    });

    /**
     * Self-rescheduling progress loop: each run reads the service position, updates the bar and
     * the time text, and posts itself again one second later only while the service reports
     * playing, so the loop ends on its own when playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Without a service nothing is updated and the loop is not re-posted.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means no position is known; the text then shows 0:00 and
                // setProgress clamps -1 to the bar's minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // If still playing, schedule next update in about a second
                if (audioService.isPlaying()) {
                    // Posting on the seek bar ties the callback to that view's message queue;
                    // onStop clears seekBar, so a later run skips the update.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Request 50 is the system write-settings page opened by requestWriteSettingsForRingtone. When
     * the app may now write settings, the saved sound type and track move on to the
     * storage-permission step; otherwise the pending request is dropped. Every result is also
     * passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both values must still be set, since a -1 in either means the pending
                    // request was cleared meanwhile.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStorageForRingtone(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items built by onCreateItemContextMenu carry the row index as item id and the action as
        // group id; an item id of -1 did not come from that menu and goes to super.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids: 6 track info, 1 to 3 system sounds, 4 share, 14 and 15 play, 16 pause, 17
        // stop, 18 restart, 11 download and play, 12 download, 13 cancel download, 19 delete the
        // download; any other group goes to super, and handled groups return true.
        switch (item.getGroupId()) {
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Stored before showDialog(3) because onPrepareDialog reads pendingItem to
                        // choose how to fetch the info.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: { // Set ringtone
                // Each sound entry first needs permission to write system settings; without it the
                // write-settings page is opened and the flow resumes through onActivityResult(50),
                // otherwise it continues straight to the storage-permission step in
                // requestStorageForRingtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(1, id);
                    } else {
                        requestWriteSettingsForRingtone(1, id);
                    }
                }
                break;
            }
            case 2: { // Set notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(2, id);
                    } else {
                        requestWriteSettingsForRingtone(2, id);
                    }
                }
                break;
            }
            case 3: { // Set alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageForRingtone(3, id);
                    } else {
                        requestWriteSettingsForRingtone(3, id);
                    }
                }
                break;
            }
            case 4: { // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // When describeItem yields an empty string, the share text falls back
                            // to a listening_to message built from the station name.
                            if (shareText.length() == 0) {
                                String stationName = StationNames.getName(this, lastTrackIndex);
                                shareText = getString(R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 14: // Fall through...
            // Group 14 (downloaded copy) and 15 (stream) take the same path here; they differ only
            // in their menu labels.
            case 15: { // Play
                playTrack(id);
                getEventName();
                getString(R.string.Audio69057_activity_title);
                break;
            }
            case 16: { // Pause
                // Pause, stop and restart act on the service only when the row is the current
                // track of the playlist the service is playing; a row from another list or another
                // track does nothing here.
                if (audioService != null && playlist != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (current) {
                        // startPosition 0 and auto-play off are set before the intent goes out.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: { // Stop
                if (audioService != null && playlist != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 18: { // Restart
                if (audioService != null && playlist != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id);
                    // redraw records whether any progress was reset, so the adapter is refreshed
                    // and the row's progress display follows.
                    boolean redraw = false;
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset; for any other row only the cached progress is reset, which needs the
                    // cache service bound.
                    if (current) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        redraw = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            redraw = true;
                        }
                    }
                    if (redraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Builds a play intent for this row and wraps it in a PendingIntent handed to the
            // download request with the autoplay flag set. The intent carries the track index,
            // player type 0, the playlist id, the manager prefix, the title when present, and a
            // nested pending load intent for the playlist JSON file.
            case 11: { // Pre-cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per request matters because, with flags 0,
                        // PendingIntent.getService returns any existing PendingIntent that matches
                        // on action, data, component and request code, with its old extras; extras
                        // do not count in the match.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio69057_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                        }
                        // The nested load intent gets its own fresh request code for the same
                        // reason.
                        Intent loadIntent = Audio69057_PlaylistManager.createLoadIntent(this,
                                "Audio69057_playlist.json");
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        // If no PendingIntent came back, the user sees an error toast and nothing
                        // is downloaded.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                // Without a cache binding the same request is sent to
                                // AudioCacheService as a DOWNLOAD intent carrying the URI, the
                                // autoplay flag and the pending play intent.
                                Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio69057_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: like the entry above but without autoplay, and only for downloadable
            // items that are not live streams.
            case 12: { // Pre-cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: { // Cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly when bound, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19: { // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Builds the row menu with the action in the group id and the row index in the item id, the
     * pair onContextItemSelected decodes. Invalid indices or no playlist give an empty menu. The
     * track-info entry is added whenever the item exists, and the sound and share entries follow
     * the allowed flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                    // Cache entries follow the item's copy: play or delete it, cancel it while it
                    // downloads, otherwise stream or download it.
                    if (audioCacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Lookup by the item's URI decides which of the three entry sets is
                        // offered.
                        CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
                        if (cacheItem.downloaded) {
                            contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
                            contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                        } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                            contextMenu.add(15, index, 0, R.string.audio_context_menu_play_stream);
                            contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                        } else {
                            contextMenu.add(15, index, 0, R.string.audio_context_menu_play_stream);
                            contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                        // Pause and stop are offered only for the service's current track on this
                        // same list, and pause only while it is playing; rewind is added for every
                        // cacheable row.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            if (audioService.isPlaying()) {
                                contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                            }
                            contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        contextMenu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // With a valid index but no item, only a generic header is shown, followed by
                    // the sound and share entries.
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony; hasTelephony counts a missing
                // TelephonyManager as having it.
                if (ringtoneAllowed && hasTelephony()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and sends a play intent for the
            // playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio69057_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this list; otherwise only
                // the local current index moves and the list is redrawn, so the selection changes
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between sequential and shuffle, starting from the
                // saved mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The mode comes from the saved preferences first, so the repeat cycle continues
                // from the persisted choice.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: { // Switch to repeat current song
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: { // Switch to repeat all songs
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: { // Switch to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Startup order: inflate the control stub, wire the buttons, set up the RecyclerView, restore
     * saved state, read the auto-play request, then either build the playlist or ask the manager
     * for it, load the content ad, record the rotation and apply the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio69057_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The lookups only run when a field is still empty, and the buttons are wired only if they
        // exist in the layout.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's size, which lets it skip full layouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when an info fetch was underway at save time; together with
        // showingTrackInfo it selects a max age of 0 for the playlist load below.
        boolean restoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The restored pendingItem lets onPrepareDialog restart the fetch when dialog 3 is
            // re-shown.
            restoring = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written back to the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity after rotation does not play the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here; only onServiceConnected and setupPlaylistAdapter act on it.
        autoPlayPending = false;
        // If the manager is already loading, no new load is started; the result arrives through
        // PlaylistManagerReceiver. On a fresh start the expandable flag is worked out again, and
        // the spinner is shown if an expansion is running.
        if (!Audio69057_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio69057_track_types,
                    R.array.Audio69057_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when a dialog or fetch is being restored, otherwise one day:
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, passed to the manager as MAX_AGE_MILLISECS.
                boolean maxAgeZero = showingTrackInfo || restoring;
                loadPlaylist(maxAgeZero ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Playlist not expandable so construct it without using the PlaylistManager
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The key and playlist id match those expandPlaylist uses.
                builder.key = "Audio69057/playlist_50";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio69057_track_files,
                        R.array.Audio69057_track_titles,
                        R.array.Audio69057_track_descriptions,
                        R.array.Audio69057_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                // Built synchronously, so the adapter is set up at once without waiting for a
                // manager broadcast.
                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio69057_track_types, R.array.Audio69057_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner, or defers it to the menu via refreshAnimating when the
            // menu item does not exist yet.
            if (Audio69057_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info around trackInfoView, which onPrepareDialog fills; dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the info task. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK and on cancel keeps onSaveInstanceState
                                // from reporting the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only acts when a task exists; removeDialog discards the dialog so the
                        // next showDialog(3) builds a fresh one and onPrepareDialog starts a new
                        // fetch.
                        if (itemInfoTask != null) {
                            itemInfoTask.cancel(true);
                            itemInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed the share entry is pinned to the action bar with its own icon;
        // otherwise it is removed from the menu.
        if (optionsShareAllowed) {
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
        // The refresh entry stays only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any info task and drops the service reference; unbinding and receiver removal happen
     * earlier, in onStop.
     */
    @Override
    public void onDestroy() {
        if (itemInfoTask != null) {
            itemInfoTask.cancel(true);
            itemInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text when available, else from the
     * playlist's current item, else from the station name. Example: now-playing text "Song" on a
     * remote item with URI U gives listening_to("Song") followed by a space and U.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // A now-playing text equal to the no_track placeholder is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // A current index of -1 means no current item, and the text stays empty for
                    // the station-name fallback.
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = describeItem(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    String stationName = StationNames.getName(this, lastTrackIndex);
                    shareText = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off: { // Off
                // Without a playlist the repeat items are reported unhandled, so super sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: { // Single
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: { // All
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: { // Off
                // The shuffle entries change the mode but report unhandled, which passes the item
                // on to super as well.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: { // On
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because setupPlaylistAdapter restores it when
                // the expanded playlist arrives.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio69057_activity_title);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // super is asked only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playback state each time the screen loses
        // focus.
        saveListScroll();
        retainingConfig = false;
    }

    /**
     * Dialog 2 gets its fields filled from the trackInfo* values; dialog 3 starts the fetch that
     * later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fields are filled only while showingTrackInfo is true and the view exists.
        if (id == 2) { // Track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description each show heading, divider
                // and text only when the value is non-empty; otherwise all three are set to GONE
                // so no empty section remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll offset is restored only when a description is shown, since it
                        // is the section most likely to overflow.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the dialog is laid out; a scroll before
                            // measurement would not take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Getting track info
            // Picks the fetcher by item kind: live streams use a metadata fetch, assets use
            // AssetInfoTask on an asset file descriptor, and other items use StreamInfoTask on
            // their URI. Without an item the progress dialog is simply removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI that failed before is not asked again. Example: if a fetch for stream
                    // U ended with code -1, lastFailedUrl is U, and the next request for U shows
                    // the dialog at once with empty metadata.
                    if (isNewFailedUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                onTrackInfoReady(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only codes -3 and -1 record the URL in lastFailedUrl; other
                                // failures are asked again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastFailedUrl = url;
                                }
                            }
                        };
                        // The task is kept in itemInfoTask so cancelling dialog 3 or destroying
                        // the activity can stop it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        itemInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // The callback clears the task state at once and posts the dialog work through
                    // the handler. The dialog title is taken from item.title, the fetched artist,
                    // album and year fill their fields, and the stream section is emptied.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist,
                                final String year) {
                            // Cleared before the post, so a save in between does not record a
                            // fetch that has already finished.
                            itemInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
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
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        itemInfoTask = infoTask;
                        try {
                            String url = item.uri;
                            // Asset paths are relative to the playlist folder when it is set. For
                            // example, folder "a" and url "b.mp3" open "a/b.mp3". The playlist is
                            // null while it is still loading, and then no folder is used.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // The descriptor is opened here and handed to the task; an IOException
                            // from openFd skips the task.
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            infoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioe) {
                            // When the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            ioe.printStackTrace();
                            itemInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        itemInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to fetch: the progress dialog is removed on the next turn of the message
                // loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu is shown, the submenu entry matching the current shuffle and repeat modes
     * is checked; modes come from the saved preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode other than one-track or all-tracks checks the off entry.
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
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type that requestStorageForRingtone used (1, 2 or 3) and maps
     * to the matching RingtoneManager type; the track comes from pendingPermissionTrack.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: { // Set ringtone
                // An empty result array, which happens when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // Set notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // Set alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, including codes handled by super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only for expandable playlists: ads are refreshed and the manager's saved status picks the
     * step, EXPANDED expands again and SAVED reloads with a one-day max age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio69057_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // Refresh playlist daily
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
        // Marks that the activity is going through a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the live scroll view
     * only while the info dialog is showing; otherwise the key is absent and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only during a fetch, so a restored non-null value means the fetch must be
        // restarted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on each start, so a changed preference applies without recreating the activity.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
        // it is not running. bindRequested keeps a second onStart from binding again before the
        // first connection arrives.
        if (!playbackBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.brirotec.touba.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a prior bind, and its callback starts
        // the cache sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            // Adding the default category keeps the filter matching broadcasts that carry it,
            // because an intent matches only if all of its categories are in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.Audio69057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio69057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio69057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirotec.touba.Audio69057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirotec.touba.Audio69057.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Draws the controls from whatever audioService holds now; the connection callback redraws
        // them once the bind completes.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio69057_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task holds a reference to the activity, so it is cancelled before the services
        // go away.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding resets bindRequested as well, so the next onStart binds again.
        if (playbackBound) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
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
        // Dropping the cached views makes the next updates look them up afresh.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshAnimating, so a hidden spinner request is not replayed.
        stopRefreshing();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio69057_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio69057_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared gate whether ads may be shown for the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyColors(int titleBarColor, int contentAreaColor) {
        // A title bar colour of -1 leaves the controls' background alone; otherwise the control
        // bar takes that colour.
        if (titleBarColor != -1) {
            barColor = titleBarColor;
            // Give the controls the title bar's background
            LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);
            if (parent != null) {
                parent.setBackgroundColor(barColor);
            }
        }
        // The content colour is passed on, and there -1 means the theme's toolbar text colour.
        applyThemeColors(contentAreaColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity classes come from the R.array.activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * statusText is updated even when the view is missing, so it is saved and compared later.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, appends a space and the
     * URI for remote items, falls back to the URI when there is no title, and wraps the result in
     * listening_to. Example: title T, artist A, no album, year Y gives "T (A, Y)"; with album B
     * only, "T (B)".
     */
    private String describeItem(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without artist, album or year the title stands alone, with no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                } else {
                    shareText = title;
                }
                // Only remote items get their URI appended.
                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                // With no title, the text is the URI when it is non-empty, otherwise empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    // Stops the blinking and leaves the current time visible
    private void showStatusText() {
        // Needs both the timer and the view, so the view is only forced visible once it has been
        // looked up.
        if (marqueeRunnable != null && currentTimeView != null) {
            marqueeRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (marqueeRunnable != null) {
            marqueeRunnable.start();
        }
    }

    /**
     * Puts the bar at 0 and the time text at 0:00, looking the bar up if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A colour of -1 takes the text colour of the toolbar_theme attribute; if that attribute is
     * missing, primaryColor keeps its previous value. The secondary colour is then derived from
     * the theme and primaryColor, or equals primaryColor without a theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = color;
        }

        // Starts equal to primary, so it has a value when the theme lookup below fails.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the secondary tint here; updateShuffleIndicator and
        // updateRepeatIndicator retint them by mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Redraws the controls from the service when it is playing this screen's list: bar range and
     * position, title, both times, the progress loop and a seek listener. Otherwise the bar is
     * disabled, times and title are reset to placeholders, blinking stops and the list is redrawn.
     */
    private void updateControls() {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service exists and holds this screen's playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced when the view is not cached, no text was set, or the
                    // placeholder is shown; playTrack clears trackTitleView so a new track's title
                    // is written here.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String currentTimeText = "0:00";
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position, so the bar starts at 0 and the text
                    // at 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText = "0:00";
                    int duration = audioService.getDuration();
                    // -1 from getDuration means unknown, leaving the total at 0:00.
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        // Update progress in about a second
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count; the service is told to seek only when it plays
                        // this list, while the time text follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                // The play/pause pair follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the which argument; a
        // back press or outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows pause only when the service is playing and holds this screen's list; exactly one
        // of the two buttons is visible afterwards when both exist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI counts as not new. Example: with lastFailedUrl U, asking for U returns false and
     * asking for V returns true.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Needs a bound cache service and a non-empty file name; the full path comes from the cache
     * service.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Clears the fetch state at once and shows dialog 2 on the handler's thread, replacing
     * progress dialog 3.
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        itemInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Records the pending sound type and track. Without storage permission it either shows a
     * rationale whose OK asks for it or asks straight away, and the answer returns in
     * onRequestPermissionsResult. With permission it sets the sound at once and clears the pending
     * state.
     */
    private void requestStorageForRingtone(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // The check uses WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: { // Cancel
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: { // OK
                                // The pending type is also the request code, which
                                // onRequestPermissionsResult reads back as the sound type.
                                ActivityCompat.requestPermissions(Audio69057.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                break;
                            }
                            default: { // Cancel
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) { // Cancel
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        type);
            }
        } else {
            // Maps types 1, 2 and 3 to RingtoneManager ringtone, notification and alarm; any other
            // type sets nothing.
            switch (type) {
                case 1: { // Set ringtone.
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: { // Set notification.
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: { // Set alarm.
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Records the pending request and asks for confirmation; OK opens the system page for writing
     * settings with request code 50, and onActivityResult resumes from there. Cancel, a dismiss or
     * any other button clears the pending state.
     */
    private void requestWriteSettingsForRingtone(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: { // Cancel
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: { // OK
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirotec.touba"));
                        // The result is handled in onActivityResult under code 50.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: { // Cancel
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) { // Cancel
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid and item found,
     * item not a live stream, and telephony when a ringtone is asked for. Each failure shows a
     * toast; on success SetRingtoneService receives the item, folder and type, and its answer
     * returns to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int track, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An invalid index leaves audioItem null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot take a ringtone, but notification and
                    // alarm sounds still proceed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the local current index, reads the item from the adapter, and, when both it and the
     * service exist, hands the playlist to the service and sends a play intent for the index. With
     * no item or no service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes updateControls write the new track's title.
                trackTitleView = null;
                // If the service is not yet bound, the play intent doubles as the bind intent and
                // onServiceConnected redraws the controls; otherwise they are redrawn now.
                if (!playbackBound) {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // Cancelling the old pass lets its isCancelled checks stop the loop early and keeps its
        // onPostExecute from refreshing the list.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // The activity is set before execute, since doInBackground reads its fields.
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service holds no list, the new
        // one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                // When the service's list differs from this screen's, the new list must have the
                // same identity or the service is left untouched; then its current index is
                // carried across.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept while it still points at the service's current item;
                    // otherwise the current item is looked for in the new list, first as an item,
                    // then by URI. Example: if it sits at index 4 in the new list, index becomes
                    // 4.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) { // Try again using only URL
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state, so row badges show the track
                // as playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Every path that reaches here ends with the service holding the new list and start
            // position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED replace the playlist while keeping the
     * user's repeat and shuffle modes, hand it to the service and rebuild the adapter; LOADED also
     * saves it and redraws the controls, EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, SAVED needs nothing, and ERROR stops the spinner for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio69057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no list or
                // already holds the one this screen showed.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the replacement, so the loaded list keeps the mode the
                // user chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio69057_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    // The service then holds this same object, so later changes on the screen show
                    // up in the service.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.brirotec.touba.Audio69057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the list again from the resource arrays.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio69057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving the list or redrawing the controls.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio69057_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.brirotec.touba.Audio69057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirotec.touba.Audio69057.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING changes the screen.
                String statusString = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Without the menu item the request is kept in refreshAnimating for onCreateOptionsMenu; with
     * it, the spinner view is set and the flag cleared.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the spinner view and any deferred request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Opens a named preferences file, so the stored modes are shared with any other code that
     * opens the same name.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then the playlist's mode, then the service's, then SEQUENTIAL.
     * readSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the later fallbacks apply
     * only when it returns null.
     */
    Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Returns null only when the preferences object is null.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences savePrefs = getPreferences3();
        if (savePrefs != null) {
            String modeName = savePrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum valueOf throws IllegalArgumentException for a stored name that is not a
            // constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        } else {
            mode = null;
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences savePrefs = getPreferences3();
        if (savePrefs != null) {
            String modeName = savePrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * Applies the mode to the local list, shuffling it when turning shuffle on, then to the
     * service's list, which is shuffled only when its order differs from the local list or there
     * is none. The mode is then saved with a synchronous commit and the optional message is shown.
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
            // When both references are the same object, the list shuffled just above already has
            // the same order and is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences savePrefs = getPreferences3();
        if (savePrefs != null) {
            SharedPreferences.Editor editor = savePrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service, sets it on the local list, redraws the indicator, saves it
     * with commit and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences savePrefs = getPreferences3();
        if (savePrefs != null) {
            SharedPreferences.Editor editor = savePrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential gets the plain shuffle icon in the secondary tint; shuffle keeps the current icon
     * in the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off shows the repeat icon in the secondary tint; one-track shows the repeat-one icon and
     * all-tracks the repeat icon, both ending in the primary tint.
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
     * Turns the result of SetRingtoneService into a toast naming the sound type, which defaults to
     * ringtone when the extra is missing.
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
     * Asks the manager service to load the playlist JSON file with the given max age in
     * milliseconds; its answers are handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.brirotec.touba.Audio69057.PlaylistManager.action.LOAD", null,
                this, Audio69057_PlaylistManager.class);
        loadIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio69057_playlist.json");
        loadIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The list is handed to the manager through setCurrentPlaylist rather than in the intent, and
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brirotec.touba.Audio69057.PlaylistManager.action.SAVE",
                null,
                this, Audio69057_PlaylistManager.class);
        saveIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio69057_playlist.json");
        Audio69057_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. State changes
     * update the controls and redraw the list; position changes move the bar; title changes set
     * the title, with an empty text shown as no_track; errors put the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showStatusText();
                        // After a stop, a real title is blanked while the no_track placeholder is
                        // left as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar moves only when it has been looked up; the position defaults to 0 when
                // the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        // A text arriving while the service is stopped and a real title is shown
                        // becomes empty. Example: state Stopped and "Song" on screen gives an
                        // empty title.
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager an empty playlist with this screen's key, source, modes and id, then sends
     * EXPAND with the four resource arrays and the file name, asking it to save afterwards. The
     * result comes back as PLAYLIST_EXPANDED, and the spinner starts now.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brirotec.touba.Audio69057.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio69057_PlaylistManager.class);
        // Key and playlist id match the list onCreate builds for non-expandable playlists.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio69057/playlist_50";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio69057_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio69057_track_files);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio69057_track_titles);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio69057_track_descriptions);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio69057_track_types);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio69057_playlist.json");
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshing();
    }

    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap the playlist inside it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio69057));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the saved scroll row and starts a fresh cache sync for the new list.
        restoreListScroll();
        syncCache();

        // Auto-play runs here only when both the playlist and the service exist; otherwise the
        // request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on a different list. A paused service on this same list is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    // The explicit track request is consumed whether or not it played.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending there is no auto-play step, and autoPlayPending stays as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // Reached after either auto-play branch, so the pending request is not handled twice.
            autoPlayPending = false;
        }
    }

    /**
     * Compares list identity only, so it is also true while the service is paused or stopped on
     * this list.
     */
    boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so the check returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Uses the activity's own preferences file, and 0 when no row was saved.
     */
    private void restoreListScroll() {
        SharedPreferences settings =
                getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playlist's playback state and current index are saved next to the
                        // scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Fills the dialog fields for a stream. With real metadata the title gets the song title after
     * a blank line, and the status text lists online or offline, listeners, peak, maximum and
     * bitrate on separate lines; without it the title is the item title and the status is empty.
     * Artist, album and year are always cleared.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo rawMetadata) {
        String shoutcastText;
        // The comparison with ShoutcastInfo.empty() is by reference, so it works as a sentinel
        // check.
        if (rawMetadata != null && rawMetadata != ShoutcastInfo.empty()) {
            String lineEnd = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            trackInfoTitle = rawMetadata.getSongTitle().length() > 0
                    ? item.title + lineEnd + lineEnd + rawMetadata.getSongTitle()
                    : item.title;
            // A non-zero status selects the online text.
            shoutcastText = getString(rawMetadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineEnd +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(rawMetadata.currentListeners),
                            Integer.valueOf(rawMetadata.uniqueListeners)) +
                    lineEnd +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(rawMetadata.peakListeners)) +
                    lineEnd +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(rawMetadata.maxListeners)) +
                    lineEnd +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(rawMetadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than NONE does.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or removed storage does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Background pass over the playlist that lines cache entries up with files on disk and, when
     * the service is bound, with the track it is playing. It returns whether any entry changed,
     * and onPostExecute redraws the list in that case.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Set by syncCache before execute.
         */
        Audio69057 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean updated = false;
            // Needs the playlist and a bound cache service; without them nothing changes and false
            // is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enableCaching = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the playingCurrent checks below keep the current-track steps off.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    // Each iteration checks isCancelled, so a cancelled pass stops at the next
                    // item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            // Rows without a cache entry skip the cache steps but can still be
                            // marked as the current track below.
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cache = activity.audioCacheService.getItem(url);
                                if (cache.downloaded) {
                                    // With caching disabled, a file counts as missing, so the
                                    // downloaded flag is cleared.
                                    boolean exists = enableCaching &&
                                            activity.isCachedFileAvailable(cache.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state whose flag is false is
                                    // settled by the file: present sets the flag, missing resets
                                    // the state to NONE. Either way the entry counts as updated.
                                    boolean exists = enableCaching &&
                                            activity.isCachedFileAvailable(cache.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Handle auto-download option.
                                CacheItem.CacheState state = cache.state;
                                // Queued entries start downloading only with auto-download on and
                                // only for downloadable items that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    boolean cacheable = item.isDownloadable();
                                    boolean live = item.type.isLiveStream();
                                    if (cacheable && !live) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }

                                // Handle playing/paused state.
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A row left marked as playing or streaming is set to STOPPED
                                    // unless it is the service's current item on this list.
                                    if (!playingCurrent || !sameItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: streaming, playing or
                            // paused.
                            if (playingCurrent && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.
                                                setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.
                                                setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.
                                            setStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status and does not count as an update.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded flags are reconciled
                    // with the files.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasCacheEntry(url)) {
                                CacheItem cache = activity.audioCacheService.getItem(url);
                                if (cache.downloaded) {
                                    boolean exists = enableCaching &&
                                            activity.isCachedFileAvailable(cache.fileName);
                                    if (exists) {
                                        // A downloaded entry whose file still exists needs no
                                        // change and does not count as an update.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = enableCaching &&
                                            activity.isCachedFileAvailable(cache.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries in other states are left alone and do not count.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled pass or one without changes does not touch the list.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
