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

import com.brirotec.touba.CacheItem.CacheState;

/**
 * Serves as its own click listener for the control bar and as the row click and context menu
 * listener for PlaylistAdapter, so list rows call back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio67525 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Null until audioServiceConnection reports the binding and again after onDestroy; each use
     * checks it first, because clicks, broadcasts and the load path can all arrive before the
     * service connects.
     */
    private AudioService audioService;

    /**
     * Created when the activity object is constructed, so posted runnables run on that thread's
     * looper; task callbacks use it to defer dialog changes until the current call has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the placement name "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    /**
     * Each of the three receivers is non-null only between onStart and onStop; the null checks in
     * onStart stop a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Starting tint for the player controls; applyThemeColor replaces it with the toolbar theme's
     * text color or with an explicit accent color.
     */
    private int primaryColor = -536870913;

    /**
     * When true and no auto-play track is pending, the service connection or setupAdapter starts
     * track 0 once and then clears the flag.
     */
    private boolean startPlayback;
    /**
     * Held only while the options menu keeps the refresh action; collapseRefresh and expandRefresh
     * swap its action view between the spinner layout and the plain icon.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when collapseRefresh runs before the menu exists; onCreateOptionsMenu sees it and shows
     * the spinner then. It is saved in the instance state so the request also survives a rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between the managed load, save and expand path and the fixed playlist built from
     * resources; onStop and onRestart act only when it is true.
     */
    private boolean playlistIsExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in each onPause.
     */
    private boolean retainingConfig;
    /**
     * Passed to StationNames.getName to build the fallback share text when no track text is
     * available.
     */
    int sourceId = -1;

    /**
     * May be replaced by the service's own instance when both describe the same list, or by the
     * instance the playlist manager publishes after a load or expand.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Runs on each bind: it adopts the service object, reconciles the service's playlist with
     * ours, then starts any pending auto-play and redraws the indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called where the service has returned the IBinder object to use to communicate with the service.
            // We interact with the service through an intent, so just retrieve the service object and assign it to a
            //  member variable.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // serviceBinding stays true here and is reset only in onStop, so onStart does not ask
            // for a second bind while this one is alive.
            serviceBound = true;

            // Now we can get the update on what's currently playing, update the UI as necessary:
            refreshPlaybackUi();

            // A service left paused on this playlist restarts the blinking elapsed time, so the
            // paused look comes back after the activity is recreated.
            if (audioService != null) {
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }

            // Reference the playlist in the AudioService and use it as if it were ours:
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // An empty service is given our playlist but told not to auto-play, so binding
                    // alone never starts audio.
                    if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                        // AudioService doesn't have a playlist. Give it ours:
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds an equivalent playlist, its object is
                        // taken over so both sides share the current index and state; the adapter
                        // is repointed at it. A different playlist in the service is left alone.
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            // The AudioService has the same playlist; use its object as ours:
                            playlist = audioPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(audioPlaylist);
                        }
                    }

                    // An AutoPlayTrack extra wins over startPlayback; for example an extra of 3
                    // plays track 3 and sets autoPlayTrack back to -1, so a later reconnect does
                    // not start it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlayback = false;
                    } else if (startPlayback) {
                        playTrack(0);
                        startPlayback = false;
                    }
                }
            }

            // Redrawn after binding because getShuffleMode and getRepeatMode can fall back to the
            // service's modes when no saved preference is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected; that is,
            //  its process crashed or was killed by the system.
            serviceBound = false;
        }
    };

    /**
     * True between onServiceConnected and onStop or an unexpected disconnect; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind already requested in onStart or playTrack, so onStart does not stack a second
     * bindService call before the first connects.
     */
    private boolean serviceBinding = false;
    /**
     * Null until cacheServiceConnection connects; download, cancel, rewind and delete fall back to
     * intents or skip their work while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * After the cache service connects, the two file calls set it up and syncCache starts a pass
     * that checks every playlist entry against the files on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.prefetch("Audio67525_cache.dat");
            // Started only after the file calls above so the sync pass reads the cache entries
            // they prepared.
            syncCache();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playbackTimer = null;
        }
    };

    /**
     * Guards onStart from binding the cache service again and onStop from unbinding a connection
     * that is not held.
     */
    private boolean cacheBound;

    /**
     * A pending ringtone request kept across the settings screen and the permission dialog: codes
     * 1, 2 and 3 mean ringtone, notification and alarm sound, the item id is the list position,
     * and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Values shown by the track info dialog (id 2); they are written by the fetch callbacks and
     * saved with the instance state so an open dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, read from the live view in onSaveInstanceState and
     * reapplied after onPrepareDialog fills the description.
     */
    int trackInfoScrollY;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so a quick series of shuffle or repeat changes
     * updates the message already on screen rather than adding new ones.
     */
    private Toast toast = null;
    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible when both
     * exist.
     */
    private ImageButton playButton, pauseButton;
    /**
     * The inflated body of the track info dialog, created once in onCreateDialog and filled again
     * on each showDialog(2).
     */
    private View trackInfoView;

    private int secondaryColor = -536870913;

    /**
     * Volatile so a URL written from a fetch listener is seen by isNewHtml on the main thread; a
     * URL equal to it is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * Stored when applyColors receives a background color other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * True while the track info dialog is up; its OK button and cancel reset it, and it is saved
     * so a restored activity can show the same dialog.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched under the progress dialog (id 3); it is saved as a
     * parcelable so onPrepareDialog can start the fetch again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; kept so onDestroy and the progress dialog's cancel can stop it.
     */
    TrackInfoTask trackInfoTask;


    /**
     * These flags decide which context menu entries appear and whether their actions run; all
     * start as true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * At most one sync pass runs; syncCache and onStop cancel the previous one before starting or
     * leaving.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These views are looked up on first use; trackTitleView is set to null in playTrack and
     * onStop so the next setTrackTitle finds it again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Alternates on each blink tick; it tells the tick whether to show or hide the elapsed time
     * next.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible, which gives the paused
     * blink; stopTitleBlink stops it and forces the view visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Assigned in refreshPlaybackUi and cleared in onStop; progressUpdater stops rescheduling once
     * it is null.
     */
    private SeekBar seekBar;
    /**
     * Recorded once in onCreate from the default display; -1 means no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index asked for by the launching intent's AutoPlayTrack extra; -1 means no request. It
     * is read only on a fresh start.
     */
    private int autoPlayTrack = -1;
    /**
     * The last text passed to setTrackTitle; it is compared with the no-track string to decide
     * whether a new title may replace it, and it is saved across recreation.
     */
    private String statusText;
    /** The save/load key for the shuffle mode. */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /** The save/load key for the repeat mode. */
    private static final String REPEAT_MODE = "REPEAT_MODE";


    /**
     * Builds the controls and list, restores saved dialog and menu state, then either asks the
     * playlist manager for a playlist or builds a fixed one from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title and also initialize the playback controls:
        setActivityTitle(R.string.Audio67525_activity_title);
        // With NO_ID as the inflated id, the inflated controls keep the id declared in their own
        // layout instead of receiving a new one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are fetched only when still null, because updatePlayPauseButtons may have
        // looked them up already.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // One button variable is reused for the four other controls; each is optional in the
        // layout, so a missing one is simply skipped.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list view is not null-checked, so the audio_main layout must contain the recycler
        // id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the restored state has an open track info dialog or an info fetch in progress;
        // the playlist is then loaded with a maximum age of zero.
        boolean hasMetadata = false;

        // Restore from a previous instance if necessary:
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasMetadata = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item here means the info fetch was still running; onPrepareDialog for
            // dialog 3 restarts it.
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                hasMetadata = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplies the last title so the control bar does not flash the default text before
            // the service reports in.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These three values let a recreated activity rebuild its refresh menu state without
            // asking the playlist manager again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See whether we need to auto-start playback:
        Intent intent = getIntent();
        // The intent is read only on a first creation; after a rotation the extra is still on the
        // intent and would otherwise replay the same track.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here so only an explicit request can start track 0.
        startPlayback = false;

        // When the manager is already loading, this activity waits for its broadcast instead of
        // starting a second load.
        if (!Audio67525_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager; fixed ones are built here and shown at
            // once.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio67525_track_types, R.array.Audio67525_track_files);
            if (playlistIsExpandable) {
                // Get the last saved playlist, unless we're coming back from the track info dialog:
                needRefreshAction = true;
                // A fresh start allows a saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms
                // old; returning with track info open or an info fetch pending passes 0 instead.
                final long maximumAgeInMilliseconds = ((!showingTrackInfo) && !hasMetadata ? 24 * 60 * 60 * 1000L : 0L); // 24 hours:
                loadPlaylist(maximumAgeInMilliseconds);
            } else {
                // If the list is not refreshable, just set it up here:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key and playlist id must match the ones used in expandPlaylist, so both
                // build paths produce playlists that count as the same list.
                expander.key = "Audio67525/playlist_11";
                expander = expander.fromResources(this, R.array.Audio67525_track_files, R.array.Audio67525_track_titles,
                                                    R.array.Audio67525_track_descriptions, R.array.Audio67525_track_types);
                // Shuffle and repeat come from the saved preferences so the fixed list opens in
                // the modes chosen last time.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                // A fixed playlist is ready at once, so the adapter is set here rather than from a
                // manager broadcast.
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is computed here because
            // there is no saved state to restore it from; if an expansion is running, the refresh
            // spinner is shown now, or as soon as the menu exists.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio67525_track_types, R.array.Audio67525_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Set refresh menu item accordingly when the menu is ready
            if (Audio67525_PlaylistManager.isExpanding(this))
                collapseRefresh();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its own layout; reloadAds repeats this same call.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation:
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, so the rotation is only recorded when a display is
        // found.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the accent color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Saves the scroll position on every pause so setupAdapter can restore it when the list is
     * rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only code 50, the one used when opening the write settings screen, is handled here; every
     * result is then passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // For example, a ringtone request for item 4 without write access stores 1 and 4, opens
        // the settings screen and comes back here; if writing is now allowed the flow goes on to
        // the storage check with those values.
        case 50:
            // We are returning from the "WRITE_SETTINGS" permission screen.
            // If we still can't write, bail out:
            if (!canWriteSettings()) {
                // Writing still refused means the pending request is dropped, so a later
                // permission result cannot act on a stale item.
                pendingRequestCode = -1;
                pendingItemId = -1;
                break;
            }

            // Continue with the pending request, if any:
            if ((pendingRequestCode == -1) || (pendingItemId == -1))
                break;

            // ensureStoragePermission clears or reuses the pending values itself.
            ensureStoragePermission(pendingRequestCode, pendingItemId);
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play hands our playlist to the service and starts at the playlist's current index, or at
        // 0 when there is no playlist; the UI then follows the state broadcasts.
        if (id == R.id.play) {
            if (audioService != null) {
                // Giving the playlist before the intent is needed because the service resolves the
                // TRACK_INDEX extra against the playlist it holds.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventTag();
                getString(R.string.Audio67525_activity_title);
            }
        } else if (id == R.id.pause) {
            // Pause and stop only send intents; the button swap happens when the STATE_CHANGED
            // broadcast arrives.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist it moves the track itself; otherwise only our
            // own cursor moves and the list is redrawn to show the new current row.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next mirrors previous, with MANUAL as the advance reason for the local cursor.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, showing the matching
            // toast text.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set by onCreateItemContextMenu and the group id picks
        // the action; -1 means the entry is not one of ours.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 only records the item and opens the progress dialog; the fetch itself starts in
        // onPrepareDialog.
        if (groupId == 6) {
            // Track info:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 3 need write settings access first and storage access second; whichever step
        // is missing is asked for with the request code and position kept pending.
        switch (groupId) {
        case 1: // ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings())
                    ensureStoragePermission(1, itemId);
                else
                    ensureWriteSettingsPermission(1, itemId);
            }
            break;
        case 2: // notification
            if (notificationEnabled) {
                if (canWriteSettings())
                    ensureStoragePermission(2, itemId);
                else
                    ensureWriteSettingsPermission(2, itemId);
            }
            break;
        case 3: // alarm
            if (alarmEnabled) {
                if (canWriteSettings())
                    ensureStoragePermission(3, itemId);
                else
                    ensureWriteSettingsPermission(3, itemId);
            }
            break;
        // Sharing from a row uses that row's text, and falls back to the station name only when
        // the text comes back empty.
        case 4: // share
            if (shareEnabled) {
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String message = getNowPlayingText(audioItem);
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null)
                    startActivity(sendIntent);
            }
            break;
        // The PLAY intent carries the track index, the playlist id, the manager prefix, the title
        // and a PendingIntent that loads this activity's playlist file. It is wrapped as a
        // PendingIntent and given to the cache service to send once the download is done.
        case 11: // download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                // Only cacheable, non-live items are downloaded. Each PendingIntent takes its own
                // request code from IdGenerator.next(); PendingIntents that differ only in extras
                // would otherwise count as the same and be reused.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio67525_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                    // The load PendingIntent gets a fresh request code of its own, separate from
                    // the play PendingIntent's code taken above.
                    Intent loadIntent = Audio67525_PlaylistManager.createLoadIntent(this, "Audio67525_playlist.json");
                    playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same autoplay PendingIntent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventTag();
                        getString(R.string.Audio67525_activity_title);
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // A plain download sets AUTOPLAY to false and carries no play intent; a bound service gets
        // downloadFile instead.
        case 12: // download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;
        case 13: // cancel download
            // Cancel needs the bound cache service; when it is not connected the entry does
            // nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.uri);
            }
            break;
        // Play from the cached copy (14) and play as a stream (15) both go through playTrack.
        case 14:
        case 15: // play
            playTrack(itemId);
            getEventTag();
            getString(R.string.Audio67525_activity_title);
            break;
        // Pause and stop act only when the service holds this playlist and the chosen row is its
        // current track; otherwise the entry is ignored.
        case 16: // pause
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17: // stop
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Rewinding the playing track seeks the service to 0 and resets the cached progress; for
        // any other row only the cached progress is reset, and only if the cache service is bound.
        case 18: // rewind
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                // The list is redrawn only when a progress value actually changed.
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        // Delete goes to the bound cache service, or is sent as a DELETE intent that starts the
        // service when it is not bound.
        case 19: // delete download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;
        // Unknown groups go to the base class so its own context menu entries still work.
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is forced into the action bar when sharing is enabled and removed
        // otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable playlists; a spinner asked for before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                collapseRefresh();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu are handed to the base class, which returns the final result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled so its listener cannot show a dialog on an activity that is
        // going away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // The item was already written to the instance state if one is being kept, so clearing it
        // here loses nothing on recreation.
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // A case that leaves handled false lets the base class also see the item, which is what
        // happens for the two shuffle entries.
        switch (item.getItemId()) {
        // This entry always answers with the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // The repeat entries change the mode only when a playlist exists; otherwise they fall
        // through to the base class.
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
        case R.id.share:
            // Share text: the service's now-playing text plus a web URL, else our current item,
            // else the section title from StationNames.
            String message = "";
            // For example, a remote item with now-playing text T and uri U gives the listening-to
            // text for T followed by a space and U.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track))))
                    message = getString(R.string.listening_to, title);
                // The stream address is appended only for remote items, so local asset tracks
                // share their title alone.
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.isRemote())) {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Without an active service track, the playlist's current item supplies the text.
                message = getNowPlayingText(playlist.getCurrentItem());
            }

            if (message.length() == 0)
                message = getString(R.string.listening_to, StationNames.getName(this, sourceId));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
            handled = true;
            break;
        // Stop is reported as handled even when no service is bound.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        // The list position is saved first so setupAdapter can scroll back to it after the
        // expanded playlist arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventTag();
            getString(R.string.Audio67525_activity_title);
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;

        // These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
        // onPrepareDialog runs on every showDialog, which is why the content is set there.
        switch(id) {
        case 2:
            // The track info layout is kept in a field so onPrepareDialog and onSaveInstanceState
            // can reach its views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // Both OK and cancel clear showingTrackInfo so a later recreation does not reopen the
            // dialog.
            dialog = new AlertDialog.Builder(this)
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

        // This is a ProgressDialog shown while the track info is being fetched:
        case 3:
            // Indeterminate because none of the fetch tasks report progress.
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog so the next showDialog(3) builds a
            // new one and starts a new fetch in onPrepareDialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Case 2 fills the info view from the trackInfo fields; case 3 starts the fetch that later
        // fills those fields.
        switch(id) {
        case 2: // Track Info
            // The view is filled only while showingTrackInfo is true, so a dialog prepared after
            // the flag was cleared keeps its old content.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleTextView.setText(trackInfoTitle);
                        else
                            titleTextView.setText(getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream status and description each have a heading, a
                    // divider and a text view; all three are hidden when the value is null or
                    // empty, so no empty sections appear.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View view = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling before layout would have no content height to
                            // move through.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts the fetch that fills the track info fields, picking the method by the item's
        // type.
        case 3: // ProgressDialog for track info
            final AudioItem item = pendingTrackInfoItem;
            // With no item to fetch, the dialog is removed on a later turn of the handler rather
            // than during its own prepare call.
            if (item == null) {
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                break;
            }

            // Live streams are asked for stream metadata unless their URL is the last one that
            // failed, in which case the dialog shows the item's own text at once.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    pendingTrackInfoItem = item;
                    MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // Only error codes -3 and -1 record the URL as the last bad one.
                            if (errorCode == -3 || errorCode == -1)
                                lastBadHtml = url;
                        }
                    };

                    // The task is stored so the progress dialog's cancel and onDestroy can stop
                    // it.
                    MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[] { item.uri });
                } else {
                    // The page is already known to be unusable, so don't fetch it again:
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                // File and asset tracks read their tags through TrackInfoTask subclasses that
                // share one listener.
                pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        // An empty or missing tag title falls back to the playlist item's title;
                        // the description always comes from the item.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // The AssetFileDescriptor must be passed as a parameter to execute():
                if (item.isAsset()) {
                    // Asset tracks are opened relative to the playlist folder, for example folder
                    // "audio" and uri "a.mp3" give the path "audio/a.mp3".
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String baseFolder = (playlist != null) ? playlist.folder : null;
                        if ((baseFolder != null) && (!"".equals(baseFolder)))
                            path = baseFolder + "/" + path;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the progress dialog is dropped and the item's own title and
                        // description are shown.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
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
                } else {
                    // Any other track is read from its uri by StreamInfoTask.
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                }
            }

            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        int id;
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Checks the shuffle submenu entry for the current mode so the radio group shows
                // it.
                id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so a restored bundle without it reads
        // back null.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start so a changed preference takes effect after
        // returning to the activity.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Connect to the AudioService. This will actually start the service (but not any audio playback)
        //  if it is not already running.
        // If the service wasn't already bound and it isn't currently binding, bind it:
        if ((!serviceBound) && (!serviceBinding)) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;
            // The START action and BIND_AUTO_CREATE create the service if needed, but a START
            // intent alone never plays audio.
            Intent startIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound without an action; its connection callback prepares the files
        // and starts the sync pass.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register the receiver to handle audio status messages:
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers are registered with LocalBroadcastManager, so they hear only broadcasts
            // sent inside this app's process.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register for the ringtone service events:
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register for the playlist manager events:
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio67525.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the idle state straight away; the connection callback redraws with real values
        // once the service binds.
        refreshPlaybackUi();
    }

    /**
     * Save the playlist when leaving.
     */
    @Override
    public void onStop() {
        // Saving is skipped when the manager is already saving, so two saves of the same file do
        // not run side by side.
        super.onStop();

        // Save the playlist:
        if (playlistIsExpandable && !Audio67525_PlaylistManager.isSaving(this))
            savePlaylist();

        // The sync pass is cancelled because it reads the cache service that is about to be
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister the audio status receiver…
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // …the ringtone receiver…
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // …and the playlist manager receiver:
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the seek bar makes progressUpdater stop rescheduling, and clearing the title
        // view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        seekBar = null;

        // Removes any refresh spinner so the menu does not keep spinning after the activity
        // returns.
        expandRefresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ones passed to requestPermissions by ensureStoragePermission;
        // only a granted first result sets the sound, and an empty array means the request was
        // cancelled.
        switch (requestCode) {
        case 1: // ringtone
            // If the result array is empty, the request was cancelled:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2: // notification
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3: // alarm
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning from the background, an expandable playlist is refreshed according to the
        // status the manager last recorded.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio67525_PlaylistManager.readStatus(this);
            // EXPANDED repeats the expansion and SAVED reloads the saved file if it is at most 24
            // hours old; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maximumAgeInMilliseconds = 24 * 60 * 60 * 1000L; // 24 hours
                loadPlaylist(maximumAgeInMilliseconds);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void applyColors(int backgroundColour, int accentColour) {
        // A background of -1 leaves the control bar color unchanged; the accent is always handed
        // on.
        if (backgroundColour != -1) {
            controlsBackgroundColor = backgroundColour;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColor(accentColour);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu entries are added for an invalid position, so long-pressing a stale row shows
        // nothing.
        if (playlist != null) {
            if (!playlist.isValidIndex(position))
                return;
            AudioItem item = playlist.getItem(position);
            // A null item still gets the sound and share entries, under a generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (audioCacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Cache entries appear only when the cache service is bound and the item is
                    // downloadable and not a live stream.
                    CacheItem cacheItem = audioCacheService.getItem(item.uri);
                    // For example, a downloaded item at position 2 that is the service's current,
                    // playing track offers track info, play, delete download, pause, stop and
                    // rewind, followed by the enabled sound and share entries.
                    if (cacheItem.downloaded) {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    // Pause appears only while the service is playing; stop appears whenever this
                    // row is the service's current track in this playlist.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService.isPlaying())
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewind is offered for every cacheable row, playing or not.
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices without a phone type never see
            // it.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        // Start audio playback with the selected item:
        if (position < 0)
            return;
        playTrack(position);
        getEventTag();
        getString(R.string.Audio67525_activity_title);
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
        return getString(R.string.Audio67525_activity_title);
    }

    /**
     * Ads are shown only when the shared gate allows the "none" placement.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Produces "audio_event" by lowercasing the activity type and adding the suffix.
     */
    private static String getEventTag() {
        StringBuilder sb = new StringBuilder(256);

        sb.append("Audio".toLowerCase());
        sb.append("_event");

        return sb.toString();
    }

    /**
     * Removes the spinner action view so the plain refresh icon returns, and drops any deferred
     * spinner request.
     */
    private void expandRefresh() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);

        startProgressWhenReady = false;
    }

    /**
     * With the menu ready the spinner replaces the refresh icon now; without it,
     * startProgressWhenReady becomes true so onCreateOptionsMenu can show it later.
     */
    private void collapseRefresh() {
        boolean startWhenReady = false;

        // We may be called before the menu is ready, so remember to do it later:
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        else
            startWhenReady = true;

        startProgressWhenReady = startWhenReady;
    }

    /**
     * The expansion result comes back as a PLAYLIST_EXPANDED broadcast or an ERROR carrying
     * ERROR_EXPANDING; the spinner stays until one of them arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brirotec.touba.Audio67525.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio67525_PlaylistManager.class);

        // The template carries the same key, source, modes and id as the fixed path in onCreate,
        // so the expanded playlist counts as the same list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67525/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The template is handed over through the manager's static slot before the service starts,
        // so it is in place when the EXPAND intent is handled.
        Audio67525_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67525_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67525_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67525_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67525_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67525_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the result to the same file loadPlaylist
        // reads.
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        collapseRefresh();
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // Cancelling the old pass first keeps two passes from updating the same cache entries at
        // once.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute because doInBackground reads the playlist and both
        // services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches the current playlist to the list, restores the scroll position, starts a cache sync
     * and then handles any auto-play request.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once; later playlists only replace its data so the RecyclerView
        // keeps the same adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio67525));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        syncCache();

        // See whether we should start playback:
        if ((playlist == null) || (audioService == null))
            return;

        // For example, with autoPlayTrack 2 and the service paused on another playlist, track 2
        // starts; if the service is playing anything, nothing starts, but the request is cleared
        // all the same.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isSamePlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if (!startPlayback)
            return;
        else {
            // startPlayback uses the same rule but always starts at track 0.
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isSamePlaylist))
                playTrack(0);
        }
        startPlayback = false;
    }

    /**
     * Modes are kept in a named preference file, apart from the activity preferences that hold the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode comes first, then the playlist's mode, then the service's, and SEQUENTIAL when
     * none of them is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL; valueOf throws IllegalArgumentException if the
            // stored text names no constant.
            return Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies the mode to our playlist and to the service's, redraws the indicator, saves it and
     * shows the toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistObject = null;
        if (audioService != null)
            playlistObject = audioService.getPlaylist();
        if (playlistObject != null) {
            playlistObject.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local playlist or its order
            // differs from ours after our own shuffle, which keeps one shared list from being
            // reshuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    playlistObject.shuffle();
                } else if (!playlistObject.hasSameOrder(playlist)) {
                    playlistObject.shuffle();
                }
            }
        }

        // The indicator follows the requested mode even when neither playlist exists.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the saved mode is there before a recreation
                // reads it back.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Mirrors setShuffleMode for repeat, telling the service through setRepeatMode rather than
     * writing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            // A null or empty message shows nothing; otherwise the shared Toast is created on
            // first use and then only has its text changed.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Reads listIndex from the activity's own preferences, with 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, such as for an empty list or one with no fully visible row, is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            // Save the list position and some info to compare against:
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The state and current track are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        // Looked up again after playTrack or onStop cleared it, so text is never written to a view
        // from an older layout.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Sends the playlist to the manager through its static slot and asks it to write the JSON
     * file; the PLAYLIST_SAVED reply changes nothing here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.brirotec.touba.Audio67525.PlaylistManager.action.SAVE", null, this, Audio67525_PlaylistManager.class);
        saveIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67525_playlist.json");
        Audio67525_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void applyThemeColor(int accentColour) {
        // -1 means use the toolbar theme's text color; when the theme attribute is missing the
        // current primaryColor stays.
        if (accentColour == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColour = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = accentColour;
            }
        } else {
            primaryColor = accentColour;
        }

        // The secondary color starts equal to primary and is replaced by the theme's secondary
        // text color worked out from it.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int color = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
            secondaryColor = color;
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Indicator Icons:
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat indicators start in the secondary color; the update methods
        // switch them to primary when a mode is on.
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getTypeLabel(int type) {
        int resId = 0;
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

    private void ensureWriteSettingsPermission(final int requestCode, final int itemById) {
        // Explain why the WRITE_SETTINGS permission is needed, then let the user grant it
        //  from the system settings screen:
        pendingRequestCode = requestCode;
        pendingItemId = itemById;

        // The request code and item are stored before the dialog, so the result in
        // onActivityResult can resume the same request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for this package with request code 50,
                        // which onActivityResult looks for.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirotec.touba"));
                        startActivityForResult(intent, 50);
                        break;
                    // Cancel shares this listener, so every button other than OK drops the pending
                    // request.
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            });
    }

    private void ensureStoragePermission(final int requestCode, final int itemById) {
        // Test for the WRITE_EXTERNAL_STORAGE permission. If it has not been granted, show the
        //  permission request string when appropriate, then actually request the permission:
        pendingRequestCode = requestCode;
        pendingItemId = itemById;
        // Storage access has three outcomes: explain first and then ask, ask directly, or go
        // straight on when it is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is made only after the
            // user confirms the explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio67525.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    });
            } else {
                // A direct request uses the same code, so onRequestPermissionsResult can map it
                // back to the sound type.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Set the ringtone using the selected list item:
            switch (requestCode) {
            // With access already granted the sound is set at once and the pending values are
            // cleared right after.
            case 3: // TYPE_ALARM
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            case 2: // TYPE_NOTIFICATION
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 1: // TYPE_RINGTONE
                setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 write access is treated as granted; from API 23 on it depends on
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (!Settings.System.canWrite(this))
                return false;

        return true;
    }

    /**
     * The view is looked up on first use; a layout without it makes the call do nothing.
     */
    private void setCurrentTime(String currentTime) {
        // Search for the TextView if our copy is NULL:
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int colorId;
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorId = secondaryColor;
                break;
            // SHUFFLE keeps the current drawable and only tints it with the primary color;
            // SEQUENTIAL resets the icon and uses the secondary color.
            case SHUFFLE:
                colorId = primaryColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorId;
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorId = secondaryColor;
                break;
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain repeat icon, and both
            // end up tinted with the primary color applied after the switch.
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorId = primaryColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                colorId = primaryColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorId = secondaryColor;
                imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True whenever the service holds a playlist that counts as the same as ours, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // We don't have phone service:
                return false;
            }
        }
        return true;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks storage, playlist, item, stream type and phone service in that order and toasts the
     * first failure; the outcome of the actual change comes back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemById, int type) {
        // Can't do this unless we've mounted external storage:
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // There must be a playlist in order to continue:
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // The item also must be found:
        AudioItem item = null;
        // The index is checked before getItem, so an out-of-range position gives the
        // could-not-get-item toast.
        if (playlist.isValidIndex(itemById))
            item = playlist.getItem(itemById);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to copy, so they are refused for every sound type.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without phone service; only the ringtone needs
        // it.
        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void playTrack(int track) {
        // Our Playlist will need to be updated so that the intent can get the current track:
        if (playlist != null)
            playlist.setCurrentIndex(track);

        // The item is looked up through the adapter, so without an adapter nothing plays even
        // though the playlist's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(track);
        if (item == null)
            return;

        // Nothing is started while no service object exists; the pending auto-play values handle
        // that case once it connects.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Start the service and tell it what to play:
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", track);
            startService(playIntent);

            // Remove the textview so it can be re-fetched; otherwise, the
            //  now-playing text from the previous track may be shown:
            trackTitleView = null;

            // If the service object is still held but the binding was lost, the play intent is
            // reused to bind again, and state then arrives through the broadcasts.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                // From this point forward, we'll get status updates via a broadcast intent.
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up each time, so a refresh after onStop clears it finds the
        // current view again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service or another playlist playing, the bar shows an idle state: disabled
            // seek bar, zero times, the no-track title and no blink.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Update the icons:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Update the duration and current position readouts:
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's text replaces the title only when nothing useful is shown yet,
                    // so an error or status line set by a broadcast is kept.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());

                    // A position of -1 from the service is shown as 0 and "0:00"; the updater is
                    // posted only while playing and runs one second later.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // Update the seek handler:
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; only user drags seek, and only while the
                // service plays this playlist, though the time label follows the drag regardless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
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

                // updatePlayPauseButtons also checks the playlist, so another list's playback
                // still shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private PlaybackTimer playbackTimer;
    /**
     * Redraws the bar once, then posts itself again one second later while the service keeps
     * playing and the seek bar still exists; pausing or onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refresh the progress UI if the service is playing:
            if (audioService == null)
                return;

            // Update the SeekBar if it still exists and schedule the next progress update:
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            // The view is forced visible because the blinker may have stopped during a hidden
            // phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of a different playlist is treated as not playing, so this list's controls show
        // play.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            // An item without a title is described by its uri alone; an item with neither gives an
            // empty text inside the listening-to string.
            if ((item.title != null) && (item.title.length() > 0)) {
                text = item.title;
                String metadataText = "";
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // For example, title T with album A, no artist and year Y gives "T (A, Y)", and a
                // remote item then adds a space and its uri.
                if (hasAlbum || hasArtist || hasYear) {
                    metadataText = text + " (";
                    if (hasAlbum) {
                        metadataText += album;
                        if (hasArtist) {
                            metadataText += ", " + artist;
                        }
                        if (hasYear) {
                            metadataText += ", " + year;
                        }
                    } else if (hasArtist) {
                        metadataText += artist;
                        if (hasYear) {
                            metadataText += ", " + year;
                        }
                    } else if (hasYear) {
                        metadataText += year;
                    }
                    metadataText += ")";
                    text = metadataText;
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening-to string, even when the item is null.
        return getString(R.string.listening_to, text);
    }

    private void loadPlaylist(long maximumAge) {
        Intent loadIntent = new Intent("com.brirotec.touba.Audio67525.PlaylistManager.action.LOAD", null, this, Audio67525_PlaylistManager.class);
        loadIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67525_playlist.json");
        // The maximum age is passed through as given, such as 86,400,000 ms for 24 hours or 0
        // after restoring an open info dialog.
        loadIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(loadIntent);
    }

    /** Fills the track info fields from the item and the stream's status. */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The comparison is by identity with ShoutcastInfo.empty(), so only that shared empty
        // object, or null, means there is no stream status.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream goes two line breaks below the item title; without one
            // only the item title is used.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The status text has five lines: online or offline from a non-zero status, current
            // and unique listeners, peak, maximum and bitrate.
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
        // Tag fields are blanked because stream metadata does not supply them, so no values from
        // an earlier track remain.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Closes the progress dialog and shows the track info dialog. */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared at once, so a save in the meantime no longer
        // records a fetch in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The dialog swap is posted to the handler so it runs on that thread after the
            // listener has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new; so does the URL that last failed.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Takes over the service's position in a newly loaded playlist and hands it to the service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist; otherwise the service
        // always ends up holding the new playlist with start position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list does not match our current one, it must still count as
                // the same as the new list, or the method returns without handing it over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service plays an item at index 5 of its list and the new
                    // list holds it at index 7, the search by item, then by uri, finds 7 and makes
                    // it current there.
                    if ((curIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                        // Get the item currently being played, then search for a duplicate:
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            curIndex = newPlaylist.indexOf(item);
                            if (curIndex == -1)
                                curIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            curIndex = -1;
                        }
                    }
                    // A failed search leaves -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(curIndex))
                        newPlaylist.setCurrentIndex(curIndex);
                }
                // Synchronize the playlist state with that in the AudioService:
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** A BroadcastReceiver for playlist management events. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles load, not-loaded, expand and error reports from the playlist manager; a saved
         * report does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayerPlaylist;

            if ("com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old playlist: true when the service has none or holds that same list.
                isPlayerPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist comes from the manager's static slot; a null slot leaves
                // everything as it was.
                Playlist currentPlaylist = Audio67525_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The saved modes overwrite those stored in the file so the user's latest
                    // choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new Playlist for future loads, even if it is unchanged:
                    savePlaylist();

                    // A service that was playing the old copy, or nothing, now holds the new
                    // object directly.
                    if (isPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The play state is redrawn and the paused blink restarted, so the bar matches
                    // the service after the swap.
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expand branch follows the load branch but does not save again, because the
                // expansion was asked to save its own result.
                isPlayerPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio67525_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // If we collapsed the refresh button, restore it now:
                expandRefresh();
            } else if (!"com.brirotec.touba.Audio67525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirotec.touba.Audio67525.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR actions reach this branch; a status of ERROR_EXPANDING restores the
                // refresh icon, and any other status is ignored.
                String statusText = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        // If we collapsed the refresh button, restore it now:
                        expandRefresh();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /** A BroadcastReceiver for AudioCacheService events. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** A BroadcastReceiver for SetRingtoneService events. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A missing type extra is treated as a ringtone, so the toast always has a label.
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getTypeLabel(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getTypeLabel(type)));
            }
        }
    }

    /** A BroadcastReceiver for AudioService events. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts for other playlists are dropped before any action is looked at.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle events while the AudioService plays our playlist:
            if (!isPlayingThisPlaylist())
                return;

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or names no state, so the service must
                // always send a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                // Preparing shows the new title and the pause button at once and resets progress
                // to zero before the first position arrives.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    // Reset the progress:
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Playing does a full refresh, which also starts the one-second progress updater.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // Paused shows the play button and starts blinking the elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null)
                        titleBlinker.start();
                    break;
                // Stopped finds the seek bar again if onStop cleared it, resets progress and
                // clears the title unless it already shows the no-track text.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        String titleText = "";
                        setTrackTitle(titleText);
                    }
                    break;
                default:
                    break;
                }

                // Update the icons:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws the list so row icons follow the playing track.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar only while one exists; a missing extra reads as
                // 0.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string; non-empty text arriving after a stop is
                // blanked when a title is still shown.
                String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line.
                String errorText = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Runs through every playlist entry on a background thread, lines the cache entries up with
     * the files on disk and with the service's state, and returns true when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; all reads of the playlist and services go through it.
         */
        Audio67525 owner;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // Update the cache status of the playlist's items:
            if ((owner.playlist == null) || (owner.audioCacheService == null)) {
                if (owner.playlist != null) {
                    AudioCacheService cache = owner.audioCacheService;
                }
                // Without a playlist or a bound cache service there is nothing to compare, so the
                // pass reports no change.
                return false;
            }

            boolean result = false;
            // When caching is disabled every file counts as missing, so each downloaded flag is
            // cleared.
            boolean isCacheAllowed = CacheSettings.isCacheEnabled();
            boolean isAutodownloadAllowed = CacheSettings.isAutoDownloadEnabled();
            if (owner.audioService != null) {
                boolean isCurrentItem;
                AudioItem currentItem;
                // When the service plays another list, an empty item stands in, so no row matches
                // as current and any row still marked playing is set to STOPPED.
                if (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist())) {
                    currentItem = owner.audioService.getCurrentItem();
                    isCurrentItem = true;
                } else {
                    currentItem = AudioItem.empty();
                    isCurrentItem = false;
                }

                for (int i = 0, count = owner.playlist.size(); i < count; i++) {
                    // Each entry checks for cancellation, so a pass cancelled in onStop or by a
                    // new syncCache ends early.
                    if (isCancelled())
                        break;

                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String url = item.uri;
                    boolean isCurrent = item.isSameAs(currentItem);
                    // Entries with no cache record are skipped here but can still be marked as the
                    // current item below.
                    if (owner.audioCacheService.hasCacheEntry(url)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(url);
                        // A downloaded flag whose file is gone is cleared, so the menu offers a
                        // download again.
                        if (cacheItem.downloaded) {
                            boolean fileExists;
                            fileExists = isCacheAllowed && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!fileExists) {
                                owner.audioCacheService.setDownloaded(url, false);
                                result = true;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                            // A DOWNLOADED state without the flag is settled either way: the flag
                            // is set if the file exists, otherwise the state falls back to NONE.
                            boolean fileExists;
                            fileExists = isCacheAllowed && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (fileExists) {
                                owner.audioCacheService.setDownloaded(url, true);
                            } else {
                                owner.audioCacheService.setStatus(url, CacheState.NONE);
                            }
                            result = true;
                        }

                        // If this item is currently queued, start downloading it:
                        final CacheState state = cacheItem.state;
                        // Queued items start downloading only when auto-download is on and the
                        // item is a downloadable file, not a live stream.
                        if (isAutodownloadAllowed && (state == CacheState.QUEUED)) {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                owner.audioCacheService.downloadFile(item.uri);
                        } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                            // A PLAYING or STREAMING mark on any row that is not the service's
                            // current track is replaced with STOPPED.
                            if (!isCurrentItem || !isCurrent) {
                                owner.audioCacheService.setStatus(url, CacheState.STOPPED);
                                result = true;
                            }
                        }
                    }
                    // The current row mirrors the service: STREAMING or PLAYING while playing,
                    // PAUSED while paused, and unchanged when stopped.
                    if (isCurrentItem && isCurrent) {
                        // Ensure that the current status reflects the AudioService's status:
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.audioCacheService.setStatus(url, CacheState.STREAMING);
                                result = true;
                            } else {
                                owner.audioCacheService.setStatus(url, CacheState.PLAYING);
                                result = true;
                            }
                        } else if (owner.audioService.isPaused()) {
                            owner.audioCacheService.setStatus(url, CacheState.PAUSED);
                            result = true;
                        }
                    }
                }
            } else {
                // Without the AudioService, only the download states can be checked:
                for (int i = 0, count = owner.playlist.size(); i < count; i++) {
                    // Without the service only the file checks run; play states are left as they
                    // are.
                    if (isCancelled())
                        break;

                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String url = item.uri;
                    if (owner.audioCacheService.hasCacheEntry(url)) {
                        CacheItem cacheItem = owner.audioCacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            boolean fileExists;
                            fileExists = isCacheAllowed && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!fileExists) {
                                owner.audioCacheService.setDownloaded(url, false);
                                result = true;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                            boolean fileExists;
                            fileExists = isCacheAllowed && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (fileExists) {
                                owner.audioCacheService.setDownloaded(url, true);
                            } else {
                                owner.audioCacheService.setStatus(url, CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }

            // The result is boxed as a Boolean, which onPostExecute casts back.
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass does not touch the list, since its results may belong to a playlist
            // that has since been replaced.
            if (!isCancelled()) {
                // Notify the list adapter of the data change:
                boolean isChanged = (Boolean)result;
                // The adapter is redrawn only when at least one entry changed and the list view
                // still exists.
                if (isChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
