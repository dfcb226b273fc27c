/*
 * Shows one playlist of audio tracks with player controls, and drives a bound playback service and
 * a bound download-cache service through start intents and direct calls. onStart binds both
 * services and registers local receivers for playback state, sound-setting results and
 * playlist-manager results; onStop saves an expandable playlist, unbinds the services and
 * unregisters the receivers. The playlist is either built straight from resource arrays in
 * onCreate or loaded and expanded by the playlist manager service, whose broadcasts swap in the
 * new playlist, hand it to the playback service and rebind the list adapter. Row long-presses lead
 * to playback, cache downloads, a track-info dialog filled by background tasks, or setting a track
 * as a system sound after settings and storage permission checks. Shuffle and repeat modes are
 * kept in shared preferences and copied onto both the activity's and the service's playlist.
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
 * The activity listens for clicks on its own control buttons and for item clicks and context-menu
 * requests from the playlist adapter; setupList passes this activity to the adapter for all three
 * roles.
 */
public class Audio63613 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    private LocalBroadcastManager broadcastManager;
    private int controlsColor;
    private View trackInfoView;
    /**
     * State of the track-info dialog and its fetch. The scroll offset and the text fields are
     * saved in onSaveInstanceState and read back in onCreate so the dialog can be refilled after
     * rotation. pendingItem is the item whose info is being fetched, pendingInfoTask the running
     * fetch that cancel or onDestroy stops. lastBadUrl is the last stream URL whose metadata fetch
     * failed with code -3 or -1; it is volatile, so a write from any thread is seen by the others.
     * adPolicy is static and shared by every instance.
     */
    int trackInfoScrollY;int textIndex = -1;String trackInfoTitle;String trackInfoAlbum;String trackInfoArtist;String trackInfoYear;String trackInfoShoutcast;String trackInfoDescription;AudioItem pendingItem;TrackInfoTask pendingInfoTask;volatile String lastBadUrl;private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();
    /**
     * True when the track resource arrays need expanding by the playlist manager; then the
     * playlist comes from a saved file or a fresh expand, onStop saves it back and onRestart
     * reloads it by its saved status.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupList starts track 0 and then clears the flag;
     * onCreate resets it to false before any playlist is set up.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance during a configuration change
     * and cleared again in onPause.
     */
    private boolean retainedInstance;
    private String trackTitle;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem has been found, and both start and stop
     * paths clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; set for expandable playlists and
     * carried across rotation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info result dialog (id 2) is meant to be showing; its OK and cancel
     * handlers clear it, onPrepareDialog refuses to fill the view without it, and
     * onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * The sound request waiting on a settings or permission screen, as 1 ringtone, 2 notification
     * or 3 alarm, with -1 meaning none. Every outcome of the dialogs and result callbacks resets
     * it and pendingItemIndex together.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row whose track the parked sound request applies to; -1 when nothing is parked.
     */
    private int pendingItemIndex = -1;
    private AudioService audioService;
    private PlaybackTimer pendingLoader;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Connection to the cache service. On connect it keeps the service instance, marks it bound,
     * selects and prefetches the named cache data files, and then starts a sync pass so row states
     * match the cache right after binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to its service in serviceRef; get() yields the
            // running instance, cast here to the cache service type.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.prefetch("Audio63613_cache.dat");
            // The sync pass needs audioCacheService to do its work, so it is started here, once
            // the service instance is known.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again and stops onStop from unbinding
            // a connection that is gone.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private Toast toast = null;

    private int accentColor = 0xDFFFFFFF;

    private int secondaryColor = 0xDFFFFFFF;

    private boolean audioBound = false;
    private boolean audioBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Connection to the playback service. On connect it refreshes the controls, restarts the pause
     * blink, reconciles the activity's playlist with the service's one, consumes any pending
     * auto-play or refresh request, and updates the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            // The seek bar and buttons depend on audioService, which is set just above, so they
            // are refreshed only after the assignment.
            updateControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Reconciles playlists: an empty service is given the activity's playlist without
            // starting playback; if the service already holds the same playlist, the activity
            // adopts the service's object so both share current index and order, and the adapter
            // is pointed at it. Any other service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here the activity and the service work on one Playlist object, so index
                    // changes made by either are seen by both.
                    playlist =  servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An auto-play track from the launch intent takes priority over refreshPending;
                // each request is consumed once. Example: an AutoPlayTrack extra of 2 plays index
                // 2 and resets autoPlayTrack to -1, so a later rebind after rotation does not
                // start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The icons are drawn from the stored modes, which may differ from what the layout
            // showed before the service was bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioBinding is left set, so onStart does not bind
            // again until onStop resets both flags.
            audioBound = false;
        }

    };

    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private TextView titleText;
    /**
     * Tick action for the pause blink: each tick flips the position text between visible and
     * invisible, so two ticks make one full blink. It does nothing until positionText has been
     * looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (positionText != null) {
                positionText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Copies the service position into the seek bar and time label, then reschedules itself one
     * second later while the service reports playing, so pausing or stopping ends the loop. A
     * position of -1 is written to the bar as is and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if(audioService == null)
                return;
            if (seekBar != null) {
                final int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));

                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Handler bound to the looper of the thread that creates the activity, the main thread; the
     * info-fetch callbacks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, -1 for none; consumed by
     * the service connection or setupList, whichever gets both a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio63613_activity_title);
    }

    @Override
    protected final void applyColors(int primaryColor, int themeColor) {
        // A primary color of -1 leaves the controls background as it is; the theme color goes on
        // to applyThemeColors, where -1 means deriving the accent from the toolbar theme.
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ones setSoundWithPermission passes to requestPermissions. A
        // grant applies the parked row with the matching sound type; a denial does nothing. The
        // parked request is cleared after every code, including those passed to the superclass.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            // Cache entries follow the item's copy: play or delete it, cancel it while it
            // downloads, otherwise stream or download it.
            if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // The cache entry decides the choices: a downloaded copy offers play and delete, a
                // queued or running download offers stream and cancel, anything else offers
                // stream, download-and-play and download.
                CacheItem cacheItem = audioCacheService.getItem(item.uri);
                if (cacheItem.downloaded) {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_stream);
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play_stream);
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                // Pause and stop are offered only on the row the service is currently on, and
                // pause only while it plays.
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    if (audioService.isPlaying())
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // Rewind is offered for every downloadable, non-live row, also ones not playing;
                // onContextItemSelected then resets only the stored progress.
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
        } else {
            // With no item at this position the menu still gets a header, and the sound and share
            // entries below are still added.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the feature switch and a device with a phone type;
        // notification, alarm and share depend only on their switches.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position) {
        // Clicks that report a negative position are ignored; any other position goes to
        // playTrack, which itself needs an adapter item and a bound service.
        if (position < 0)
            return;
        playTrack(position);

        buildEventName();
        getString(R.string.Audio63613_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the system write-settings screen opened by requestWriteSettings. If
        // the right is now granted, the parked request continues to the storage permission check;
        // otherwise it is dropped. Other codes pass straight to the superclass.
        switch (requestCode) {
            case 50: // returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and asks it to play the
                    // playlist's current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getString(R.string.Audio63613_activity_title);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service holds this playlist it moves to the other track itself;
                // otherwise only the local current index moves and all rows are redrawn so the
                // highlight follows.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes and shows the matching message through the
                // shared toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
                // press, each with its own message.
                Playlist.RepeatMode mode = getRepeatMode();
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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            // Sound actions 1 to 3 need the system write-settings right; without it the request is
            // parked and the user is asked first, with the same code carried through.
            case Menu.FIRST:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case Menu.FIRST + 1:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case Menu.FIRST + 2:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case Menu.FIRST + 3:
                if (shareEnabled) {
                    // Share builds plain-text send intent for the selected row; a missing playlist
                    // or item shows an error toast and starts nothing.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                // Falls back to a station name looked up with textIndex when the
                                // built text is empty.
                                shareText = getString(R.string.listening_to, StationNames.getName(this, textIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case Menu.FIRST + 5:
                if (playlist != null) {
                    final AudioItem itemInfo = playlist.getItem(position);
                    if (itemInfo != null) {

                        // showDialog(3) shows the progress dialog, and its onPrepareDialog starts
                        // the info fetch for the item stored here.
                        pendingItem = itemInfo;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: builds a play intent for this row and wraps it in a pending
            // intent that the cache service receives to fire after the download. The play intent
            // also carries the playlist id, the manager prefix, the title when present, and a
            // pending load intent for the saved playlist file.
            case 11: // download, then play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Android matches pending intents by action, data, component and
                            // request code, not by extras, so a new request code keeps this one
                            // from reusing an earlier play intent that carried another row's
                            // extras.
                            int playId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                String playlistId = currentPlaylist.id;
                                playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", playlistId);
                            }
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio63613_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio63613_PlaylistManager.createLoadIntent(this, "Audio63613_playlist.json");
                            int requestCode = IdGenerator.next();
                            PendingIntent loadPlaylistPending = PendingIntent.getService(this, requestCode, loadPlaylistIntent, 0);
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);
                            PendingIntent pendingIntent = PendingIntent.getService(this, playId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is requested through a start intent that carries the
                                // autoplay flag and the pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                    intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getString(R.string.Audio63613_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // A plain download is requested only for downloadable, non-live items, either
                    // on the bound service or through a start intent with autoplay off.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deleting goes to the bound service when there is one and otherwise
                            // through a start intent with the item's URI.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancel works only on a bound cache service; without one nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Playing the local copy and streaming both go through playTrack; any choice
                // between the two is left to the service.
                playTrack(position);
                buildEventName();
                getString(R.string.Audio63613_activity_title);
                break;
            case 16: // pause
                // Pause and stop act only when the service holds this playlist and this row is its
                // current one; they also clear the start position and auto-play before sending the
                // action.
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // restart from the beginning
                // Rewind seeks the service to 0 when this row is playing, and in both cases resets
                // the cache entry's stored progress to 0. Rows are redrawn only when one of these
                // resets happened.
                boolean needReset = false;
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        needReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needReset = true;
                    }

                    if (needReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio63613_activity_title);
        // The control bar comes from a view stub; with NO_ID as inflated id the inflated root
        // keeps the id from its own layout. A failed inflate hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are wired only when the layout has them, so each null check lets a layout omit
        // that control.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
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
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // Restores the track-info dialog fields and flags under the same keys
            // onSaveInstanceState writes, so a dialog open before rotation can be refilled.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title goes back into the view right away, before the service is bound.
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null)
                setTrackTitle(trackTitle);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent data
        Intent intent = getIntent();
        // The auto-play request is read only on a fresh start; after rotation the saved state is
        // used and the request is not replayed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is already loading, no new load starts; its broadcast to
        // PlaylistManagerReceiver delivers the playlist. The flags are recomputed only on a fresh
        // start, and the spinner shows when an expand is under way.
        if (Audio63613_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio63613_track_types, R.array.Audio63613_track_files);
            }
            if (Audio63613_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63613_track_types, R.array.Audio63613_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the track-info dialog is showing or its fetch is pending, the load is
                // asked with a maximum age of 0 rather than one day.
                long maxAge = (showingTrackInfo || pendingItem != null) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAge);
            } else {
                // A non-expandable playlist is built here from the track resource arrays, with
                // source AUTOMATIC, the stored modes and the class name as playlist id, and the
                // list is set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio63613/playlist_62";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio63613_track_files,
                        R.array.Audio63613_track_titles, R.array.Audio63613_track_descriptions,
                        R.array.Audio63613_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = this.getClass().getName();
                playlist = trackExpander.build();
                setupList();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        // The display rotation is recorded when a default display is available; it stays -1
        // otherwise.
        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColors(-1); // resets the colors from the toolbar theme
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 3: // progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) creates a fresh one; with no fetch running the dialog is left
                // registered.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if(pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            Audio63613.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2: // track info result
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Both closing paths clear the flag so a later save does
                                        // not record the dialog as open.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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
            // refreshItem is kept so startRefreshProgress and stopRefreshProgress can swap its
            // action view; it is cleared when the item is removed.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {

        // A running info fetch is cancelled so its callback does not post dialog work for a
        // destroyed activity; the service reference is dropped before the superclass runs.
        if(pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.refresh:

                // The scroll position is stored before the expand so setupList can restore it on
                // the new playlist.
                saveListState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio63613_activity_title);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus the URI of a remote
                // current item, then the local current item, then the station fallback. Example:
                // service text "Song" with a remote item at URI U gives listening_to("Song")
                // followed by a space and U.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, textIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            //region Playback modes
            case R.id.shuffle_mode_off:
                // These two cases leave handled false, so the superclass also receives the shuffle
                // items.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one they fall through to the superclass
                // unhandled.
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
            //endregion

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list scroll and playback state are stored on every pause so a later setupList can
        // restore the position.
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The view is filled only while the dialog is marked showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;
            TextView content = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (content != null) {
                String titleText;
                // A missing or empty title shows the track_has_no_title text instead.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText = trackInfoTitle;
                } else {
                    titleText = getString(R.string.track_has_no_title);
                }
                content.setText(titleText);
            }
            // Each section has a heading, an underline and a text; all three are shown when the
            // value is non-empty and hidden together otherwise. The same pattern repeats for
            // album, year, stream status and description.
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View underline = trackInfoView.findViewById(R.id.artist_line);
            content = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (content != null) {
                    content.setText(trackInfoArtist);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (content != null)
                    content.setVisibility(View.GONE);
            }
            header = trackInfoView.findViewById(R.id.album_heading);
            underline = trackInfoView.findViewById(R.id.album_line);
            content = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (content != null) {
                    content.setText(trackInfoAlbum);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (content != null)
                    content.setVisibility(View.GONE);
            }
            header = trackInfoView.findViewById(R.id.year_heading);
            underline = trackInfoView.findViewById(R.id.year_line);
            content = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (content != null) {
                    content.setText(trackInfoYear);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (content != null)
                    content.setVisibility(View.GONE);
            }
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            underline = trackInfoView.findViewById(R.id.shoutcast_line);
            content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (content != null) {
                    content.setText(trackInfoShoutcast);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (content != null)
                    content.setVisibility(View.GONE);
            }
            header = trackInfoView.findViewById(R.id.description_heading);
            underline = trackInfoView.findViewById(R.id.description_line);
            content = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null)
                    header.setVisibility(View.VISIBLE);
                if (underline != null)
                    underline.setVisibility(View.VISIBLE);
                if (content != null) {
                    content.setText(trackInfoDescription);
                    content.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the dialog is laid out;
                    // scrolling before layout would have no height to move in.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable(){
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null)
                    header.setVisibility(View.GONE);
                if (underline != null)
                    underline.setVisibility(View.GONE);
                if (content != null)
                    content.setVisibility(View.GONE);
            }
        } else if(id == 3) {
            // A local copy is kept because the callbacks clear pendingItem before they use the
            // item.
            final AudioItem info = pendingItem; // save for use in callbacks
            // A dialog restored without its item cannot fetch anything, so a failure toast is
            // posted and the progress dialog is left as is.
            if(info == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio63613.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // Live streams fetch stream metadata. A URL equal to lastBadUrl skips the fetch and
            // shows the dialog with empty metadata.
            if (info.type.isLiveStream()) {
                if (!isNewBadUrl(info.uri)) {
                    showTrackInfoDialog(info, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = info;
                MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                    @Override
                    public void onShoutcastInfo(ShoutcastInfo result) {
                        showTrackInfoDialog(info, result);
                    }

                    @Override
                    public void onError(String url, int errorCode) {
                        // -3 and -1 remember the stream; other failures are asked again.
                        if (errorCode == -3 || errorCode == -1)
                            lastBadUrl = url;
                    }
                };
                MetadataFetchTask trackInfoTask = new MetadataFetchTask(callback);
                pendingInfoTask = trackInfoTask;
                trackInfoTask.execute(info.uri);
                return;
            } else {
                pendingItem = info;
                // Files and remote tracks read tag data; the callback clears the pending state at
                // once and posts the dialog update to the main thread.
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                            final String year) {
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Dialog 3 is removed before dialog 2 is shown; the title is
                                    // the playlist's.
                                    removeDialog(3);
                                    trackInfoTitle = info.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = info.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are the playlist folder plus the file name, or the file name alone
                // when the folder is null or empty. Example: folder "sounds" and URI "a.mp3" open
                // "sounds/a.mp3".
                if (info.isAsset()) {
                    AssetInfoTask trackInfoTask = new AssetInfoTask(callback);
                    pendingInfoTask = trackInfoTask;
                    try {
                        String filename = info.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String assetPath;
                        if (assetFolder == null || "".equals(assetFolder)) {
                            assetPath = filename;
                        } else {
                            assetPath = assetFolder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        trackInfoTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Audio63613.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // Non-asset items are read by URI in a stream task.
                    StreamInfoTask trackInfoTask = new StreamInfoTask(callback);
                    pendingInfoTask = trackInfoTask;
                    trackInfoTask.execute(info.uri);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // repeat_mode_off is the default check so the variable is set even if the switch
                // matches no case.
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio63613_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being rebuilt for a configuration change; onPause clears the
        // flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view while it is showing; otherwise the
        // last stored value is saved.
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
        outState.putString("StatusText", trackTitle);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // audioBinding blocks a second bind while the first is still pending; onStop resets both
        // flags when it unbinds.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // A null receiver field means not registered; onStop unregisters and nulls each one, so
        // the next onStart registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.brirotec.touba.Audio63613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirotec.touba.Audio63613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brirotec.touba.Audio63613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brirotec.touba.Audio63613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brirotec.touba.Audio63613.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Controls are refreshed now in case the service was already bound and its state changed
        // while the activity was stopped.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio63613_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these view references makes updateControls and setTrackTitle look them up again
        // after restart.
        titleText = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Puts the progress view into the refresh item; before the menu exists the request is
     * remembered in startProgressWhenReady instead.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view when the refresh item exists and clears any remembered request in
     * both cases.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons. With the service on this playlist the bar
     * is enabled and filled from the service; otherwise everything resets to zero and no_track,
     * the blink stops and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so its progress is in the same units
                    // as the service position.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title unless a title view exists and a real
                    // title is already shown; playTrack nulls titleText so a new track always
                    // fetches its text here.
                    if (!(titleText != null && trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeStr;
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeStr = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    // A duration of -1 is shown as 0:00.
                    currentPos = audioService.getDuration();
                    timeStr = (currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
                    setTotalTime(timeStr);
                    // Starts the once-a-second update loop while playing; progressUpdater keeps it
                    // going.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only user drags change anything: the
                // service seeks when it holds this playlist, and the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBarChanged) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBarChanged) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBarChanged,
                                                  int seekPosition, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as the activity, whatever its playback
     * state; used as the test that service events and controls belong to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to expand the track resources and save the result to the playlist
     * file. The playlist it works on is passed through the manager's static current playlist,
     * while the intent carries the resource ids, file name and save flag; the result arrives as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio63613.PlaylistManager.action.EXPAND", null,  getApplicationContext(), Audio63613_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio63613/playlist_62";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Playlist playlistToExpand = expander.build();
        Audio63613_PlaylistManager.setCurrentPlaylist(playlistToExpand);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63613_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63613_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63613_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63613_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63613_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays on until the expanded or error broadcast stops it, or until onStop.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the scroll, resyncs the cache, and then consumes a pending auto-play or refresh request.
     */
    private void setupList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio63613));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        syncCache();

        // Requests wait until both a playlist and a bound service exist; the service connection
        // handles the case where the service comes later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only if the service is stopped, or paused on another
                // playlist. The request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither request there is nothing to consume, so the method returns without
                // touching refreshPending.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // Cancelling the previous pass leaves one active pass; the old one stops at its next
        // isCancelled check between rows.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    /**
     * The playlist is handed to the manager through its static current playlist; the intent only
     * names the file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.brirotec.touba.Audio63613.PlaylistManager.action.SAVE", null, this, Audio63613_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63613_playlist.json");
        Audio63613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The maximum age is given in milliseconds, as DateUtils.DAY_IN_MILLIS or 0 from the callers.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.brirotec.touba.Audio63613.PlaylistManager.action.LOAD", null, this, Audio63613_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio63613_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void setCurrentTime(String text) {
        // The label is looked up once and kept; onStop does not clear it.
        if (positionText == null)
            positionText = (TextView) findViewById(R.id.time_current);
        if (positionText != null) {
            positionText.setText(text);
        }
    }

    /**
     * Stored preference first; loadShuffleMode returns null only when the preferences object is
     * null, so with preferences the stored value or the SEQUENTIAL default wins over the playlist
     * and service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Same order as getShuffleMode: stored value or the OFF default, then the playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing so onSaveInstanceState can keep it
        // across rotation.
        trackTitle = title;
        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setTotalTime(String text) {
        if (durationText == null)
            durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setText(text);
        }
    }

    /**
     * Sets the local index, then plays only if the adapter has an item at that index and the
     * service is bound. titleText is cleared so updateControls fetches the new title. An unbound
     * service is bound with the same play intent, and the connection callback then refreshes the
     * controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
            startService(intent);
            titleText = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void restoreListScroll() {
        // The stored first visible row, 0 by default, is scrolled to on every setupList.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are stored next to the scroll
                        // position when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the share text for one item inside the listening_to string. A title gets its artist,
     * album and year in brackets, joined by commas; a remote item gets its URI appended; an item
     * without title uses its URI. Example: title "T", artist "A", year "Y" gives "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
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
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    // The title is non-empty in this branch, so the URI follows it after one
                    // space.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Copies the metadata of a track (and, if given, of its Shoutcast stream) into the track info fields.
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The check compares by reference against ShoutcastInfo.empty(); anything else counts as
        // fetched metadata. A non-empty song title is appended after a blank line, and the status
        // text lists online state, listeners, peak, maximum and bitrate on separate lines.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream metadata gives no artist, album or year, so those sections are hidden by
        // onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // The pending state is cleared before posting so a save that happens meanwhile does not
        // record a fetch that has finished.
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread: the progress dialog is removed, the fields are
                    // filled and the result dialog shown from the top.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track if possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service already holds another copy of the same playlist, the service's current
        // track is located in the new playlist: the service's own index is kept if it still points
        // at the current item, else the item is searched by identity and then by URI. Example: the
        // current item at index 3 found at index 5 in the new list sets index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes the service's playback state whenever the service had a
                // playlist, even when the index was not carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service receives the new playlist in every case where both are present, unless
            // the early return above ran.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks every playlist row in the background and makes cache entries agree with the files on
     * disk and with the service's current track. It returns whether any entry changed, so
     * onPostExecute redraws rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                // With caching off no file counts as kept, so every entry marked downloaded is
                // reset.
                boolean checkPermanentFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // against instead of the service's item, and the status updates below are
                    // skipped because playing is false.
                    AudioItem serviceItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int total = playlist.size();
                    for (int i = 0; i < total; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // An entry marked downloaded whose file is missing, or whose file
                                // name is empty, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean keepFile = false;
                                    if (checkPermanentFiles && audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            keepFile = true;
                                        }
                                    }
                                    if (!keepFile) {
                                        audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else {
                                    // An entry in DOWNLOADED state but not flagged downloaded is
                                    // repaired either way: flagged when its file exists, reset to
                                    // NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepFile = false;
                                        if (checkPermanentFiles && audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                keepFile = true;
                                            }
                                        }
                                        if (keepFile) {
                                            audioCacheService.setDownloaded(url, true);
                                        } else {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // The state is read from the entry fetched before the updates
                                // above. Queued entries start downloading when auto-download is
                                // on; rows left in PLAYING or STREAMING are set to STOPPED unless
                                // they are the service's current item on this playlist.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !isServiceItem) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current row on this playlist gets its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused; a
                            // stopped service changes nothing.
                            if (playing && isServiceItem) {
                                if (audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run; playing states
                    // are left as they are.
                    int total = playlist.size();
                    for (int i = 0; i < total; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.hasCacheEntry(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keepFile = false;
                                    if (checkPermanentFiles && audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            keepFile = true;
                                        }
                                    }
                                    if (!keepFile) {
                                        audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean keepFile = false;
                                        if (checkPermanentFiles && audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                keepFile = true;
                                            }
                                        }
                                        if (keepFile) {
                                            audioCacheService.setDownloaded(url, true);
                                        } else {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Shows a toast for the result of setting a sound. The type defaults to 1,
     * RingtoneManager.TYPE_RINGTONE; getSoundTypeName throws for any type other than ringtone,
     * notification or alarm.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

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
     * Applies playback broadcasts from the service to the controls, ignoring all of them while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; Enum.valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the service's title and the pause button and resets the
                    // position to zero.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing refreshes everything from the service, which also restarts the
                        // one-second update loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the position text.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets position and buttons and blanks a real title, leaving the
                        // no_track placeholder as it is.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so the row highlight follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts set the bar and label directly, default 0 when the extra
                    // is missing.
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped and a real title is
                // showing, the text is blanked instead of replacing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                // An error message from the service takes the title slot; a missing message
                // changes nothing.
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded playlist replaces the activity's one,
     * a missing file starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio63613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    // The service counts as using this screen's playlist when it has none or the
                    // same one; then it is given the new playlist after the swap.
                    wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio63613_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The stored modes are read before the swap and written onto the new playlist
                    // so the file's modes do not override the user's choice.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to the same file with the current modes.
                    savePlaylistToFile();
                    if (audioService != null && wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // After a load, a paused service on this playlist resumes the position blink.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.brirotec.touba.Audio63613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio63613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio63613_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Same swap as for a loaded playlist, without saving, since the expand request
                    // already asked the manager to save.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioService != null && wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops after every expanded broadcast, also when no playlist was
                // delivered.
                stopRefreshProgress();
            } else if ("com.brirotec.touba.Audio63613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirotec.touba.Audio63613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus; only ERROR_EXPANDING has an
                    // effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    private void stopBlinking() {
        // The blink is stopped only once positionText is known; the text is then forced visible so
        // a stop during an off tick does not leave it hidden.
        if (blinker != null) {
            if (positionText != null) {
                blinker.stop();
                positionText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when playing and the
     * service holds this playlist. Example: true while another playlist plays shows the play
     * button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and the service's playlist, shuffling each when the
     * mode is SHUFFLE, updates the icon, stores the mode and shows the message. SEQUENTIAL only
     * changes the mode fields; no reorder happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean doShuffle = true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When the two playlists already have the same order, for example after the
                    // activity adopted the service's object, the service's list is not shuffled a
                    // second time.
                    doShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which loadShuffleMode reads, so the choice survives
                // restarts.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service receives the repeat mode through its setter and the local playlist through
        // its field; the mode is then stored under REPEAT_MODE for loadRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created and reused, so each new message replaces the text of the one on screen
     * instead of queueing another toast.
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
     * The same listener serves both buttons, so the listener tells them apart by the which
     * argument; closing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private SharedPreferences getAudioPrefs() {
        // Preferences file that keeps the shuffle and repeat modes.
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            // SEQUENTIAL sets the plain shuffle drawable in the secondary color; SHUFFLE keeps the
            // current drawable and tints it with the accent.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            // OFF shows the plain repeat drawable in the secondary color, ONE_TRACK the
            // single-repeat drawable in the accent, and ALL_TRACKS the plain drawable in the
            // accent; the final color filter replaces any set inside a case.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String buildEventName() {
        // Returns "audio_event".
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Missing preferences give OFF; a stored value that is not a RepeatMode name makes
            // valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Missing preferences give SEQUENTIAL; a stored value that is not a ShuffleMode name
            // makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    private boolean isNewBadUrl(String newUrl)
    {
        // True for any non-null URL other than the last failed one; null is never new, so callers
        // without a URL skip the fetch.
        return newUrl != null && !newUrl.equals(lastBadUrl);
    }

    /**
     * Parks the request, then asks the user. OK opens the system write-settings screen for this
     * app's package with code 50, which onActivityResult picks up; cancel, back or any other
     * button drops the parked request.
     */
    private void requestWriteSettings(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirotec.touba"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Parks the request, then needs external storage write permission. With it, the sound is set
     * right away; without it, either a rationale dialog leads to the system request or the system
     * request is shown at once, and onRequestPermissionsResult finishes with the same code 1, 2 or
     * 3.
     */
    private void setSoundWithPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission = permission == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            boolean showMessage = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showMessage) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The request code is read from pendingRequestCode at click time,
                                // which holds the code parked above unless another request
                                // replaced it.
                                ActivityCompat.requestPermissions(Audio63613.this, permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing, and the parked request is cleared either way.
            switch (requestCode) {
                case 1: // ringtone
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification sound
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm sound
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 apps need no runtime grant for system settings, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A device reports telephony when its phone type is not NONE; with no telephony manager it
        // is treated as having telephony.
        boolean telephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            telephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            telephony = true;
        }
        return telephony;
    }

    private static boolean isStorageMounted() {
        // Sound files need mounted external storage; any other storage state counts as
        // unavailable.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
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
     * Checks storage, then playlist, then a valid row, then a non-live item, and then, for a
     * ringtone, telephony; each failure shows its own toast. Otherwise the item, the playlist
     * folder and the type go to the ringtone service, whose result comes back through
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            String soundTypeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the accent to the given color, or with -1 to the contrast color of the toolbar theme
     * when the theme is found, and derives the secondary color by blending the toolbar color with
     * the accent. Play, pause, previous, next and the text get the accent; the shuffle and repeat
     * icons get the secondary color.
     */
    private void applyThemeColors(int replacementAccentColor) {
        if (replacementAccentColor != -1) {
            accentColor = replacementAccentColor;
        } else {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int color = ThemeUtils.getThemeColor(this, toolbarThemeId);
                color = ThemeUtils.getContrastColor(color);
                accentColor = color;
            }
        }
        // Without a toolbar theme the secondary color equals the accent.
        secondaryColor = accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int color = ThemeUtils.getThemeColor(this, toolbarThemeId);
            secondaryColor = ThemeUtils.blendColor(color, accentColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView positionText = (TextView) findViewById(R.id.time_current);
        if (positionText != null) {
            positionText.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(accentColor);
        }
    }
}
