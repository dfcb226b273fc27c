/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps their download
 * state in step with a bound AudioCacheService. It also offers sharing, setting a track as
 * ringtone, notification or alarm sound, and a track info dialog. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of these. Between those calls,
 * service broadcasts drive the seek bar, title and buttons. The playlist is built straight from
 * resource arrays or, when the track list is expandable, loaded or expanded by
 * Audio67601_PlaylistManager, which answers with broadcasts that replace the shared playlist field
 * and hand it to the service. Shuffle and repeat modes persist in SharedPreferences and are pushed
 * to both the activity's list and the service's list.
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
 * The activity is its own listener for the transport buttons and for the PlaylistAdapter row click
 * and context menu callbacks, so the adapter is built with this three times in setupAdapter.
 */
public class Audio67601 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Ids for the two managed dialogs. onCreateDialog builds each once, and onPrepareDialog fills
     * or starts it every time showDialog shows it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Only read here, as the index passed to StationNames.getName when a share text has to fall
     * back to a station name.
     */
    int pendingTrackIndex = -1;

    /**
     * Background color of the music_controls bar, taken from applyColors when it is given a real
     * color.
     */
    private int accentColor;
    private Toast  toast = null;
    /**
     * Tint for the play, pause, skip buttons and time labels; applyThemeColors overwrites both
     * this and inactiveColor before the controls are drawn.
     */
    private int    activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyThemeColors blends it
     * from the toolbar color when the theme has one.
     */
    private int    inactiveColor = 0xdfffffff;
    /**
     * Local (in-process) broadcast manager used to register the three receivers in onStart and to
     * unregister them in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in the service connections and null until binding completes, so every use below checks
     * it first.
     */
    private AudioService      audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver      audioServiceReceiver;
    private SetRingtoneReceiver       ringtoneReceiver;
    private PlaylistManagerReceiver   playlistReceiver;
    /**
     * serviceBound and cacheBound say whether onStop has a binding to undo; both are set by the
     * connection callbacks, not by bindService itself.
     */
    private boolean           serviceBound = false;
    private boolean           cacheBound;
    /**
     * Stops onStart from calling bindService again while an earlier request is still waiting for
     * onServiceConnected; onStop clears it with serviceBound.
     */
    private boolean           bindRequested = false;
    /**
     * Feature switches that decide which context menu entries and whether the share action appear;
     * all start as true in this class.
     */
    private boolean           ringtoneEnabled = true;
    private boolean           notificationEnabled = true;
    private boolean           alarmEnabled = true;
    private boolean           shareEnabled = true;
    private boolean           shareActionEnabled = true;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each tick toggles the current time label, so while playback is paused the time blinks;
     * resetTimeDisplay stops it and leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                // Flipped after each tick so that visible and invisible alternate; the label is
                // left untouched while timeCurrentView has not been looked up yet.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Blink phase shared between ticks of titleBlinker.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity on its thread, so task callbacks post dialog changes through it to
     * run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation time.
     */
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent; -1 means none. onServiceConnected or
     * setupAdapter, whichever finds both a playlist and a service first, plays it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Permission request in progress: the context menu group (1 to 3) and the track index. Both
     * return to -1 when the request finishes or is refused.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * True when the track arrays must be expanded by the playlist manager instead of read
     * directly; it decides whether onStop saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private Playlist playlist;
    private boolean retainedInstance;

    /**
     * A bgColor of -1 keeps the current background and only reapplies the tint colors.
     */
    @Override
    protected final void applyColors(int bgColor, int toolbarTheme) {
        if (bgColor != -1) {
            accentColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(accentColor);
        }
        applyThemeColors(toolbarTheme);
    }

    /**
     * Ad gate shared by all instances; shouldShowAds asks it with the placement name "none".
     */
    private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();

    private static boolean autoResume = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The running track info task, cancelled by onDestroy and by cancelling the progress dialog.
     */
    TrackInfoTask infoTask;
    /**
     * Url of the last stream whose metadata fetch failed with code -3 or -1; hasNewHtml compares
     * against it so the dialog skips fetching that stream again, and it is carried across
     * recreation in the saved state.
     */
    volatile String lastBadHtml;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service object comes through the binder's serviceRef; get() can hand back null,
            // which every later use here allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, time labels and buttons now that the service state is
            // readable.
            updatePlaybackControls();
            // A paused service that holds this playlist starts the blinking time label straight
            // away.
            if (audioService != null && isThisPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            if (playlist != null && audioService != null)
            {
                // The service's list decides the hand-over: with none, ours is given to it; with
                // the same playlist, the service's instance is adopted so the current index and
                // state shown here are the service's own.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Resume is switched off and startPosition zeroed on hand-over, so starting a
                // track from this list begins at 0 and not at a position left from earlier
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the adopted instance so row highlights follow the
                    // service's current item.
                    PlaylistAdapter currentAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (currentAdapter != null)
                        currentAdapter.setPlaylist(servicePlaylist);
                }

                // A track requested by the launching intent wins over the generic auto-play of
                // track 0; both requests are consumed here so setupAdapter does not play them
                // again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Once bound, the cache service is told which cache data file to use and to prefetch
            // this screen's file, then a sync pass reconciles every playlist entry with the files
            // on disk.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio67601_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheQuery is dropped with the binding.
            cacheQuery = null;
        }
    };

    private PlaybackTimer cacheQuery;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before onStart so the receivers registered there have a manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio67601_activity_title);

        // The controls bar is a ViewStub that is inflated with the music_controls layout; if
        // inflation gives nothing, the stub is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated layout keeps its own root id rather than taking
            // the stub's.
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();
            if (musicControls == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Previous, next, shuffle and repeat are all handled by onClick, which switches on the
        // view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);


        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);


        // The layout is expected to hold the recycler; it is used without a null check here and in
        // several methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the saved state holds an item whose info fetch was running, so the playlist
        // load below uses a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Keys here must match onSaveInstanceState exactly, including "LastBad7Html".
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title text is shown again at once so the bar does not flash the default
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // progressPending is restored so the refresh spinner starts when onCreateOptionsMenu
            // later creates the menu item.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            showRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity after a
        // rotation does not restart the track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three start paths: an expandable list is loaded from its JSON file by the manager; a
        // fixed list is built here from the resource arrays; and while the manager is still
        // loading, its broadcast will deliver the list later.
        if (!Audio67601_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67601_track_types, R.array.Audio67601_track_files);
            if (playlistExpandable)
            {
                showRefreshAction = true;
                // Max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while the info dialog
                // is showing or being fetched, 0 is passed instead.
                loadPlaylist(trackInfoShowing || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // The key, source, modes and playlist id set here match those in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio67601/playlist_28";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio67601_track_files,
                    R.array.Audio67601_track_titles, R.array.Audio67601_track_descriptions,
                    R.array.Audio67601_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id.
                tracksExpander.playlistId = getClass().getName();
                playlist = tracksExpander.build();
                // A fixed list is ready at once, so the adapter is built without waiting for any
                // broadcast.
                setupAdapter();
            }
        }
        else
        {
            // On a fresh start the refresh action is offered only for expandable lists; after
            // recreation the saved flags are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio67601_track_types, R.array.Audio67601_track_files);
                showRefreshAction = playlistExpandable;
            }
            // If the manager is expanding right now, the spinner is requested and shown once the
            // refresh menu item exists.
            if (Audio67601_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation current at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 takes the colors from the toolbar theme
        applyThemeColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the current mode, since the modes can change
        // through the buttons without the menu seeing it.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int submenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the fallback if the switch meets an unlisted mode.
                int submenuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case OFF:
                    submenuItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    submenuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    submenuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item always shows in the toolbar with its icon; otherwise it
        // is taken out of the menu.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when refreshing is offered. Keeping it in refreshMenuItem
        // lets showRefreshProgress swap in a spinner view, and a spinner requested earlier is
        // started now.
        if (showRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands over to the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Null while the menu has no refresh item; show/hideRefreshProgress test it before touching
     * the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was requested before the refresh item existed.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action is offered; saved and restored with the instance state.
     */
    private boolean showRefreshAction;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only consumed items stop here; the others fall through to the base class.
        boolean consumed = false;
        switch (item.getItemId())
        {
        // Repeat entries count as handled only when a playlist exists; otherwise they go to the
        // base class.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        // Shuffle entries change the mode but are not marked consumed, so they also reach the base
        // class.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.share:
            {
                // The share text is built from the first source that yields text: the service's
                // current track, then the playlist's current item, then a station name.
                String nowPlaying = "";
                // Without a track on the service, the playlist's current item is described
                // instead, as long as the list has one.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // describeItem wraps its result in the listening_to string.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = describeItem(currentItem);
                }
                // If both sources gave nothing, the fallback names the station found for
                // pendingTrackIndex.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, pendingTrackIndex));

                // A plain-text SEND intent; the platform lets the user choose the receiving app.
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
            }
            consumed = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.refresh:
            // The list position is saved before expanding, so setupAdapter can scroll back to it
            // when the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            {
                getEventName();
                getString(R.string.Audio67601_activity_title);
            }
            consumed = true;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                // The stop request goes to the service as an intent with its stop action rather
                // than as a direct call.
                Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(iStop);
            }
            consumed = true;
            break;
        default:
            break;
        }
        // Unhandled items, and the shuffle entries, go to the base class.
        if (consumed)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is torn down for recreation; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The first fully visible row is stored every time the activity leaves the foreground.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read again on each start so preference changes made elsewhere are
        // picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested once per start; onStop clears bindRequested only after an actual
        // unbind.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // The START action and player type 0 travel in the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent iPlay = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            iPlay.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(iPlay, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound without an action; its connection starts the sync pass.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so registrations pair one to one with start/stop.
        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            iFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.brirotec.touba.Audio67601.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
        }

        // Before the service connects, this shows the disabled "no track" state.
        updatePlaybackControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable list is written back to its JSON file unless the manager is already
        // saving.
        if (playlistExpandable && !Audio67601_PlaylistManager.isSaving(this))
            savePlaylist();
        // The background sync reads activity fields, so it is cancelled before the services are
        // unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing bindRequested together with serviceBound lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Receivers are removed so broadcasts that arrive while stopped do not touch views.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and found again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // An info fetch still running is cancelled so its callback cannot show a dialog for a
        // destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item whose info is being fetched is saved so onCreate can tell a fetch was running.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while the dialog is open;
        // otherwise the last stored value is written.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", showRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private void applyThemeColors(int toolbarTheme)
    {
        // -1 means derive the tint from the theme: the contrast color of the toolbar theme becomes
        // the active color. Any other value is used directly.
        if (toolbarTheme == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                toolbarTheme = ThemeUtils.getThemeColor(this, toolbarThemeId);
                toolbarTheme = ThemeUtils.getContrastColor(toolbarTheme);
                activeColor = toolbarTheme;
            }
        }
        else
            activeColor = toolbarTheme;

        // The inactive color equals the active one unless the toolbar theme resolves, in which
        // case it is a blend of the toolbar color and the active color.
        inactiveColor = activeColor;
        // The parameter is reused here to hold the theme resource id and then its color.
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarTheme = ThemeUtils.getThemeColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.blendColor(toolbarTheme, activeColor);
        }

        // Buttons and time labels take the active color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        playView = (ImageView) findViewById(R.id.pause);
        if (playView != null) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        ImageView skipView = (ImageView) findViewById(R.id.prev);
        if (skipView != null) skipView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        skipView = (ImageView) findViewById(R.id.next);
        if (skipView != null) skipView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them to match the mode.
        skipView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (skipView != null) skipView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        skipView = (ImageView) findViewById(R.id.indicator_repeat);
        if (skipView != null) skipView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable list checks the manager's status: an EXPANDED file is
        // expanded again and a SAVED one reloaded with a one-day max age; any other status changes
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // The status is read from storage through the manager.
            PlaylistStatus status = Audio67601_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared gate allows them.
        return helper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio67601_activity_title);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id of each entry names its action and the item id carries the row position;
        // onContextItemSelected switches on the group and uses the item id as the track index.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is track info, offered for every item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (cacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // The cache entry for the item's uri decides which download entries appear.
                    CacheItem cacheItem = cacheService.getItem(audioItem.uri);
                    // Downloaded: play (14) or delete (19). Queued or downloading: stream (15) or
                    // cancel (13). Otherwise: stream (15), download and play (11) or download
                    // (12).
                    if (cacheItem.downloaded)
                    {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    }
                    else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else
                    {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    // Pause (16, only while playing) and stop (17) appear only for the row the
                    // service holds as the current item of this same playlist.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        if (audioService.isPlaying())
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewind (18) is offered for every downloadable, non-live item.
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // These entries are added even when the item is null; ringtone (1) also needs
            // telephony, then notification (2), alarm (3) and share (4) follow their switches.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        {
            getEventName();
            getString(R.string.Audio67601_activity_title);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service's playlist is this one, so playback from
            // another list does not update this screen.
            if (!isThisPlaylistPlaying())
                return;

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
            {
                // The state name is turned back into a PlaybackState; a missing or unknown name
                // makes valueOf throw.
                String state = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // Each state resets part of the display, and the adapter is refreshed afterwards
                // so row icons follow the new state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                case Stopped:
                    // Stopped returns the seek bar and time to zero, shows the play button and
                    // stops the blink.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetTimeDisplay();
                    // The title is blanked unless it already shows the "no track" text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                // updatePlaybackControls sets the duration and starts the once-a-second progress
                // updater.
                case Playing:
                    updatePlaybackControls();
                    updatePlayPauseButtons(true);
                    resetTimeDisplay();
                    break;
                // Paused shows play and starts the blinking time label.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) titleBlinker.start();
                    break;
                // While preparing, the title shows the coming track and the pause button is shown
                // so the user can cancel.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    resetTimeDisplay();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the playing row's indicator
                // matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only when the seek bar has been looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // An empty title becomes "no track". While stopped, a title that replaces real
                // text is blanked, matching the Stopped handling above.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.brirotec.touba.broadcast.ERROR".equals(action))
            {
                // A service error message takes the title's place.
                String message = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache entries of every playlist item with the files on disk and with the
     * service's playback state. syncCache creates and starts it; doInBackground runs off the main
     * thread and onPostExecute on it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set by syncCache before execute; every field the pass uses is read through it.
         */
        Audio67601 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean.
            boolean bChanged = (Boolean) result;
            if (!isCancelled() && bChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // With a bound audio service, the pass also updates play states; without one it only
            // checks downloaded files.
            boolean bChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null)
            {
                boolean bAutoCache = CacheSettings.isCacheEnabled();
                boolean bAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // currentItem is compared against AudioItem.empty() when the service holds
                    // another list.
                    boolean bThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = bThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop re-checks isCancelled on every item so a newer sync can stop this
                    // one part way through.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String audioId = item.uri;
                        boolean bCurrent = item.isSameAs(currentItem);

                        // Items with no cache entry are not touched here but may still get a play
                        // state below.
                        if (activity.cacheService.hasCacheEntry(audioId))
                        {
                            CacheItem ci = activity.cacheService.getItem(audioId);
                            // The downloaded flag stays only when caching is enabled and the file
                            // exists. For example, with caching off every downloaded entry is
                            // marked not downloaded.
                            if (ci.downloaded)
                            {
                                // isFileCached receives the entry's file name.
                                if (!(bAutoCache && isFileCached(activity, ci.fileName)))
                                {
                                    activity.cacheService.setDownloaded(audioId, false);
                                    bChanged = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the flag is completed when the file
                                // exists, otherwise reset to NONE.
                                if (bAutoCache && isFileCached(activity, ci.fileName))
                                    activity.cacheService.setDownloaded(audioId, true);
                                else
                                    activity.cacheService.setStatus(audioId, CacheItem.CacheState.NONE);
                                bChanged = true;
                            }
                            // Queued entries start downloading when auto-download is on, if the
                            // item can be downloaded and is not live. PLAYING or STREAMING entries
                            // that are not the service's current item of this list drop to
                            // STOPPED.
                            CacheItem.CacheState cacheState = ci.state;
                            if (bAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                (!bThisPlaylist || !bCurrent))
                            {
                                activity.cacheService.setStatus(audioId, CacheItem.CacheState.STOPPED);
                                bChanged = true;
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while it plays,
                        // PAUSED while paused; a stopped current item keeps its state.
                        if (bThisPlaylist && bCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(audioId, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(audioId, CacheItem.CacheState.PLAYING);
                                bChanged = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(audioId, CacheItem.CacheState.PAUSED);
                                bChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run, the same two rules as
                    // above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String audioId = item.uri;
                        if (activity.cacheService.hasCacheEntry(audioId))
                        {
                            CacheItem ci = activity.cacheService.getItem(audioId);
                            if (ci.downloaded)
                            {
                                if (!(bAutoCache && isFileCached(activity, ci.fileName)))
                                {
                                    activity.cacheService.setDownloaded(audioId, false);
                                    bChanged = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (bAutoCache && isFileCached(activity, ci.fileName))
                                    activity.cacheService.setDownloaded(audioId, true);
                                else
                                    activity.cacheService.setStatus(audioId, CacheItem.CacheState.NONE);
                                bChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return bChanged;
        }
    }
    private Audio67601.CacheSyncTask cacheSyncTask;

    /**
     * The second argument is a cache file name. It is true only when the cache service is bound,
     * the name is non-empty and a file exists at the path the service gives for it.
     */
    private static boolean isFileCached(Audio67601 activity, String audioId)
    {
        return activity.cacheService != null && audioId != null && audioId.length() > 0
            && new File(activity.cacheService.getFilePath(audioId)).exists();
    }

    /**
     * If the refresh item is not created yet, the request is kept in progressPending and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Removes the spinner and any request that is still pending.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressPending = false;
    }

    /**
     * Starts the manager's EXPAND action. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast, handled by PlaylistManagerReceiver, and the spinner shows until then.
     */
    private void expandPlaylist()
    {
        Intent iExpand = new Intent("com.brirotec.touba.Audio67601.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio67601_PlaylistManager.class);
        // The base playlist, with key, modes and id, is handed over statically, while the four
        // resource array ids travel as intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67601/playlist_28";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // Replaces whatever list the manager held as its current one.
        Audio67601_PlaylistManager.setCurrentPlaylist(expander.build());
        iExpand.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67601_track_files);
        iExpand.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67601_track_titles);
        iExpand.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67601_track_descriptions);
        iExpand.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67601_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the download-and-play
        // reload intent.
        iExpand.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67601_playlist.json");
        // Asks the manager to write the expanded list to the file once done.
        iExpand.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(iExpand);
        showRefreshProgress();
    }

    /**
     * Starts the manager's LOAD action for the JSON file. A PLAYLIST_LOADED broadcast delivers the
     * list; PLAYLIST_NOT_LOADED leads to an expansion.
     */
    private void loadPlaylist(long nMaxAgeMillis)
    {
        Intent iLoad = new Intent("com.brirotec.touba.Audio67601.PlaylistManager.action.LOAD", null,
            this, Audio67601_PlaylistManager.class);
        iLoad.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67601_playlist.json");
        // The age limit in milliseconds; onCreate passes one day or 0.
        iLoad.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", nMaxAgeMillis);
        startService(iLoad);
    }

    /**
     * The current list is handed to the manager statically and the SAVE action writes it to the
     * JSON file.
     */
    private void savePlaylist()
    {
        Intent iSave = new Intent("com.brirotec.touba.Audio67601.PlaylistManager.action.SAVE", null,
            this, Audio67601_PlaylistManager.class);
        iSave.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67601_playlist.json");
        // Must come before startService so the manager finds this list when the action runs.
        Audio67601_PlaylistManager.setCurrentPlaylist(playlist);
        startService(iSave);
    }

    /**
     * Applies the manager's results to the screen. A loaded or expanded list replaces the playlist
     * field and is passed to the service, a failed load falls back to expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service has no list or
                // holds the list shown before this load, and false while no service is bound.
                boolean bThisPlaylist = (audioService != null) && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over statically; a null list leaves the screen as it
                // was.
                Playlist newPlaylist = Audio67601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The stored modes are reapplied, since the loaded list may carry others.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the service's current track and state over to the new list before the
                    // adapter shows it.
                    syncPlaylistToService(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back with the reapplied modes.
                    savePlaylist();

                    // The service also receives the new list when it held this screen's list or
                    // none.
                    if (bThisPlaylist)
                    {
                        audioService.setPlaylist(newPlaylist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();
                    if (audioService != null && isThisPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too-old file leads to a fresh expansion.
                expandPlaylist();
            }
            else if ("com.brirotec.touba.Audio67601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except the manager has already saved the list and the
                // spinner is removed below.
                boolean bThisPlaylist = (audioService != null) && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio67601_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (bThisPlaylist)
                    {
                        audioService.setPlaylist(newPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no list came back, so the spinner never stays after an expansion
                // finishes.
                hideRefreshProgress();
            }
            else if ("com.brirotec.touba.Audio67601.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateString = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (stateString != null)
                {
                    // Only ERROR_EXPANDING is acted on; an unknown status name makes valueOf
                    // throw.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reports the outcome of SetRingtoneService as a toast naming the sound type.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A missing type defaults to 1, RingtoneManager.TYPE_RINGTONE; getRingtoneTypeName
            // throws for values other than the ringtone, notification and alarm types.
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", 1);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                showToast(getString(R.string.sound_set, getRingtoneTypeName(type)));
            }
            else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action))
            {
                showToast(getString(R.string.unable_to_set_sound, getRingtoneTypeName(type)));
            }
        }
    }

    /**
     * Hands syncWith to the service, first carrying the service's current track and state over to
     * it. A service that holds a different playlist keeps its own list.
     */
    private void syncPlaylistToService(Playlist syncWith)
    {
        // Nothing happens without a bound service or a list.
        if (audioService == null || syncWith == null)
            return;
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            // Static sync on Playlist before the lists are compared.
            Playlist.sync();
            // The comparison is against the playlist field, not syncWith.
            if (!serviceList.matches(playlist))
            {
                // Service list is another playlist: return without hand-over, so the other
                // screen's playback is not replaced.
                if (!serviceList.isSamePlaylist(syncWith))
                    return;

                // The service list's own index is kept when it still points at the service's
                // current item. Otherwise that item is looked up in syncWith, first with indexOf,
                // then by uri. Example: the playing item now sits at 5 in syncWith, so 5 is used.
                int currentIndex = serviceList.getCurrentIndex();
                if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    currentIndex = -1;
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        // indexOf may not match after an item is rebuilt, so indexOfUri is tried
                        // next.
                        currentIndex = syncWith.indexOf(audioItem);
                        if (currentIndex == -1)
                            currentIndex = syncWith.indexOfUri(audioItem.uri);
                    }
                }

                // An index that is -1 or out of range leaves syncWith's current index as it was.
                if (syncWith.isValidIndex(currentIndex))
                    syncWith.setCurrentIndex(currentIndex);
            }
            // The new list reports the service's state, so rows show it as playing or paused.
            syncWith.playbackState = audioService.getState();
        }

        // Reached when the lists match or the service had no list; startPosition is reset on
        // every hand-over.
        audioService.setPlaylist(syncWith);
        audioService.startPosition = 0;
    }

    /**
     * Looked up again by updatePlaybackControls each time; onStop sets it to null.
     */
    private SeekBar seekBar;
    /**
     * Advances the seek bar and time label once a second while the service plays. It posts itself
     * again only while isPlaying is true, and stops for good once the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null)
                return;
            // A position of -1 resets the label to "0:00".
            int seekPos = audioService.getPosition();
            if (seekPos != -1)
            {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.format(seekPos));
            }
            else
            {
                seekBar.setProgress(seekPos);
                setCurrentTime("0:00");
            }
            // Rescheduled through the seek bar's message queue, so it runs on the main thread.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    /**
     * Views are looked up on first use and kept; setTrackTitle, setCurrentTime and setTotalTime do
     * nothing while the layout lacks them.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last title text shown. It is kept even when the view is missing and saved with the
     * instance state.
     */
    private String statusText;

    /**
     * Pause is shown, and play hidden, only while playing is true and the service holds this
     * playlist; in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean bThisPlaylistPlaying = playing && isThisPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (bThisPlaylistPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (bThisPlaylistPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks only that the service holds this playlist, not that it is actually playing.
     */
    private boolean isThisPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup so the saved state and later checks see the text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String timeString)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    private void setTotalTime(String timeString)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(timeString);
    }

    /**
     * Only acts once the time label has been looked up; it stops the blink and leaves the label
     * visible.
     */
    private void resetTimeDisplay()
    {
        if (titleBlinker != null && timeCurrentView != null)
        {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. They are live
     * only when the service holds this playlist; otherwise everything resets to the "no track"
     * state.
     */
    private void updatePlaybackControls()
    {
        // Looked up afresh on each call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Seeking is enabled only for this playlist's playback.
        if (audioService != null && isThisPlaylistPlaying())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The seek bar range is the track duration in the same units as getPosition.
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service when no view is cached, no text is kept or
                // the kept text is the "no track" placeholder, so a title the user already sees
                // stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    String currentTitle = audioService.getNowPlayingText();
                    setTrackTitle(currentTitle);
                }

                // A position or duration of -1 is shown as "0:00".
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");

                // Starts the once-a-second updater while the service plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // A new listener is set on every call; it seeks only for user drags and only while the
            // service holds this list, and the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
                    if (!fromUser || audioService == null)
                        return;
                    if (isThisPlaylistPlaying())
                        audioService.seekTo(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            // The buttons follow the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Another list or no service: the controls are disabled and cleared, and the rows are
            // redrawn so no row looks current.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));
            resetTimeDisplay();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts trackIndex of this playlist on the service. Without an adapter item or a bound
     * service, only the list's current index changes and nothing plays.
     */
    private void playTrack(int trackIndex)
    {
        // The index is set first so the adapter highlights the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not from the playlist.
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null)
        {
            // The service is given this list each time, replacing whatever it held.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The track index travels in the play intent; startService delivers it even before the
            // binding is up.
            Intent iPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            iPlay.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
            startService(iPlay);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // If not yet bound, the play intent doubles as the bind intent and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(iPlay, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackControls();
        }
    }

    /**
     * requestCode is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as
     * the permission request code. trackIndex is the track index. Both are kept in fields so the
     * asynchronous callbacks can finish the job, and reset to -1 once it is done or refused.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex)
    {
        // Stored first so the dialog and permission callbacks can finish the request later.
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackIndex;

        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says to explain, a confirm dialog asks first; OK sends the real
            // request and the answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code is used, so the result maps back to the same sound
                            // type.
                            ActivityCompat.requestPermissions(Audio67601.this,
                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                            break;
                        // Declining, or any other button, clears the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                            break;
                        default:
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // Already granted: 1 sets the ringtone, 2 the notification sound and 3 the alarm
            // sound; any other code does nothing.
            switch (requestCode)
            {
            case 1:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared even when no case matched.
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name, for example TYPE_ALARM to the alarm_sound
     * string.
     */
    private String getRingtoneTypeName(int type)
    {
        int strId;
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            strId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            strId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            strId = R.string.ringtone;
            break;
        default:
            // Types outside the three handled here throw.
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(strId);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startSetRingtone(int trackIndex, int type)
    {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and telephony for the ringtone type. Each failure shows its own toast and
        // nothing is started.
        if (!isExternalStorageMounted())
        {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            // An index of -1, as left by a cleared request, fails isValidIndex and gives the
            // "could not get item" toast.
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null)
            {
                // Live streams cannot become a sound, so the toast names the type requested.
                if (audioItem.type.isLiveStream())
                {
                    String typeName = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    // A device without telephony can still set notification and alarm sounds.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // SetRingtoneService does the work with the item, the playlist folder and the
                    // type, and reports back by RINGTONE_SET or ERROR broadcasts.
                    Intent iSetRingtone = new Intent(this, SetRingtoneService.class);
                    iSetRingtone.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
                    iSetRingtone.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    iSetRingtone.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(iSetRingtone);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Scrolls to the row saved by saveListPosition; with no saved value it goes to row 0.
     */
    private void restoreListPosition()
    {
        // getPreferences uses a file private to this activity class, separate from getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listPos = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listPos);
        }
    }

    /**
     * Stores the first fully visible row and, when a list exists, its playback state name and
     * current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 (no row fully visible, or an empty list) is stored as 0.
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == -1)
                listPos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listPos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache()
    {
        // An AsyncTask runs only once, so each sync cancels the previous run and starts a new
        // task.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        // The activity is attached before execute so doInBackground never sees a null field.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its list
     * afterwards, then restores the scroll position, resyncs the cache and serves any auto-play
     * request.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once and keeps its reference to this activity as listener.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67601);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Runs on every new list, so a refresh returns to the row saved before it.
        restoreListPosition();
        syncCache();

        // Auto-play waits until both a list and a service exist; onServiceConnected covers the
        // other order.
        if (playlist == null || audioService == null)
            return;

        // The request plays only when the service is stopped, or paused on a different list.
        // Example: autoPlayTrack 2 while the service is paused on this same list does not play,
        // and the request is still cleared.
        if (autoPlayTrack >= 0)
        {
            boolean bTrackAdded = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !bTrackAdded))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            // Same rule for the generic request, which plays track 0.
            boolean bTrackAdded = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !bTrackAdded))
                playTrack(0);

            autoPlayPending = false;
        }
    }

    /**
     * Shared file for the shuffle and repeat modes, separate from the activity-private file used
     * for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. The playlist's mode, then the service's, then SEQUENTIAL are used only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Returns SEQUENTIAL when nothing is stored.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A stored name unknown to ShuffleMode makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: stored mode first, then playlist, service and OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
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
     * Returns OFF when nothing is stored; an unknown name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * Applies the mode to the service and the activity's list, redraws the icon, stores the mode
     * and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        // The icon is redrawn before storing, so the screen updates even if the preferences cannot
        // be read.
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the repeat icon, both in the active color;
     * OFF shows the repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int color = 0;
            switch (mode)
            {
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                // The colorPrimary filter set here is replaced by the final SRC_IN filter below,
                // so the icon ends up in activeColor.
                repeatIcon.setColorFilter(color);
                color = activeColor;
                break;
            case OFF:
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }
            // SRC_IN keeps the icon's shape and paints it in the chosen color.
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
     * the last one.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;
        // Created with empty text and then given the message, so the same object serves every
        // call.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list and stores it. Only switching
     * to SHUFFLE reorders; switching back to SEQUENTIAL just changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // The activity's list is reshuffled each time SHUFFLE is chosen.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when its order differs from the activity's
                // list, or when there is no activity list.
                boolean bEqual = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!bEqual)
                    servicePlaylist.shuffle();
            }
        }
        // The icon and stored mode change even when neither list exists.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable in the active color; SEQUENTIAL resets the drawable in
     * the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int color = 0;
            switch (mode)
            {
            // The default case returns early after applying the inactive tint itself.
            case SHUFFLE:
                color = activeColor;
                break;
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons, told apart by the which argument; dismissing by back or
     * outside touch goes to cancelCallback instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
        DialogInterface.OnCancelListener cancelCallback)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create().show();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Asks the user to allow writing system settings. OK opens the platform's settings screen for
     * this package with request code 50, and onActivityResult continues from there.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // The settings screen is opened for this package only.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + "com.brirotec.touba"));
                    // 50 is the code onActivityResult checks to resume the pending request.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                    break;
                default:
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Runs the action picked in the row context menu. The group id names the action and the item
     * id is the row position set by onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        Intent intent;
        int itemId = item.getItemId();
        // An item id of -1 has no row position, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);
        // Every handled group returns true, even when a missing playlist or service means nothing
        // was done.
        switch (item.getGroupId())
        {
        case 1:
            if (ringtoneEnabled)
            {
                // Sound entries first need permission to write settings, then storage permission,
                // before startSetRingtone runs.
                if (canWriteSettings())
                    ensureStoragePermission(1, itemId);
                else
                    requestSettingsPermission(1, itemId);
            }
            break;
        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    ensureStoragePermission(2, itemId);
                else
                    requestSettingsPermission(2, itemId);
            }
            break;
        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    ensureStoragePermission(3, itemId);
                else
                    requestSettingsPermission(3, itemId);
            }
            break;
        // Share builds its text with describeItem and opens the platform chooser; a missing list
        // or item gives a toast and no intent.
        case 4:
            if (!shareEnabled)
                break;
            intent = null;
            if (playlist != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    String track = describeItem(audioItem);
                    // Falls back to the station name when the description is empty.
                    if (track.length() == 0)
                        track = getString(R.string.listening_to, StationNames.getName(this, pendingTrackIndex));
                    intent.putExtra(Intent.EXTRA_TEXT, track);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (intent != null)
                startActivity(intent);
            break;
        // Download and play: the cache service is handed a PendingIntent that later starts the
        // PLAY action on AudioService for this track.
        case 11:
            if (playlist != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // PendingIntents are matched without their extras, so each one gets its own
                    // request code from IdGenerator to keep them apart.
                    int requestCode = IdGenerator.next();
                    // The local copy shadows the field for the rest of this case.
                    Playlist playlist = this.playlist;
                    String audioTitle = audioItem.title;
                    Intent iAutoPlay = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                    iAutoPlay.putExtra("com.brirotec.touba.extra.TRACK_INDEX", itemId);
                    iAutoPlay.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        iAutoPlay.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", playlist.id);
                    // The prefix and playlist id travel with the intent, so the play request names
                    // its list without this activity running.
                    iAutoPlay.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio67601_PlaylistManager.getPrefix());

                    if (audioTitle != null && !audioTitle.isEmpty())
                        iAutoPlay.putExtra("com.brirotec.touba.extra.TITLE", audioTitle);

                    // A PendingIntent that reloads this list's JSON file is nested in the play
                    // intent.
                    Intent iLoad = Audio67601_PlaylistManager.createLoadIntent(this, "Audio67601_playlist.json");
                    int loadRequestCode = IdGenerator.next();
                    iAutoPlay.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, loadRequestCode, iLoad, 0));

                    // Flags 0: an existing matching PendingIntent is reused with its old extras.
                    PendingIntent ppiAutoPlay = PendingIntent.getService(this, requestCode, iAutoPlay, 0);

                    // Without a PendingIntent nothing is downloaded and a toast explains why.
                    if (ppiAutoPlay == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // A bound cache service takes the request directly; otherwise the same request
                    // goes as a DOWNLOAD intent with the autoplay PendingIntent attached.
                    if (cacheService != null)
                        cacheService.download(audioItem.uri, false, true, ppiAutoPlay);
                    else
                    {
                        // The application context is used so the service intent is not tied to
                        // this activity.
                        intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                        intent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", ppiAutoPlay);
                        startService(intent);
                    }
                    {
                        getEventName();
                        getString(R.string.Audio67601_activity_title);
                    }
                }
            }
            break;
        // Plain download, with no autoplay, by direct call or by intent depending on the binding.
        case 12:
            if (playlist != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // AUTOPLAY false in the intent matches the direct downloadFile call.
                    if (cacheService == null)
                    {
                        intent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else
                        cacheService.downloadFile(audioItem.uri);
                }
            }
            break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
            if (playlist != null && cacheService != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                    cacheService.cancelDownload(audioItem.uri);
            }
            break;
        // Play from the cache (14) and play as stream (15) both go through playTrack.
        case 14:
        case 15:
            playTrack(itemId);
            {
                getEventName();
                getString(R.string.Audio67601_activity_title);
            }
            break;
        // Pause acts only on the row the service holds as current for this playlist.
        case 16:
            if (audioService != null && playlist != null)
            {
                // The same condition that decided whether the entry was offered is checked again,
                // since the service may have moved on while the menu was open.
                boolean startTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (startTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Stop acts only under the same condition, using the service's stop action.
        case 17:
            if (audioService != null && playlist != null)
            {
                boolean startTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (startTrack)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Rewind seeks to 0 on the current track; for any other row it resets the stored progress
        // when the cache service is bound.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean bUpdateAdapter = false;
                // On the current track, the stored progress is also reset so the row shows the
                // rewind.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        String audioId = playlist.getUri(itemId);
                        cacheService.setProgress(audioId, 0);
                    }
                    bUpdateAdapter = true;
                }
                else if (cacheService != null)
                {
                    // Not the current track: only the stored progress changes.
                    String audioId = playlist.getUri(itemId);
                    cacheService.setProgress(audioId, 0);
                    bUpdateAdapter = true;
                }
                if (bUpdateAdapter)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        // Deleting goes through the bound cache service or, without it, a DELETE intent.
        case 19:
            if (playlist != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    if (cacheService == null)
                    {
                        intent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                    else
                        cacheService.deleteCachedFile(audioItem.uri);
                }
            }
            break;
        // The item is stored before showDialog, because onPrepareDialog reads pendingInfoItem to
        // start the fetch.
        case 6:
            if (playlist != null)
            {
                audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Track info dialog state. It is filled by the fetch callbacks, read by onPrepareDialog and
     * carried across recreation by the saved state.
     */
    AudioItem pendingInfoItem;
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Root view of the info dialog, created in onCreateDialog and searched by onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * True for a non-null uri other than the last one recorded as failing.
     */
    private boolean hasNewHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on wifi-only devices,
     * counts as none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Telephony gates the ringtone entry and the ringtone type in startSetRingtone.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Fills the info fields from a live stream's metadata and shows the dialog. It is called from
     * fetch callbacks, so the dialog work is posted to the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        // Task and pending item are cleared at once, before the posted work runs.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it again and onPrepareDialog runs a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // The comparison with ShoutcastInfo.empty() is by reference.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String endl = System.getProperty("line.separator");
                        // A song title is appended after a blank line, for example "Station" +
                        // endl + endl + "Song"; without one only the item title shows.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + endl + endl + info.getSongTitle()) : item.title;
                        // A non-zero status reads as online; then the listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += endl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += endl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += endl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += endl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                        trackInfoTitle = item.title;
                    // Artist, album and year stay empty for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the view.
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Request 50 returns from the write-settings screen: if the grant is now present and a request
     * is pending, it continues with the storage permission; otherwise the request is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:
            {
                if (canWriteSettings())
                {
                    // Both values must be set; a cleared request is not resumed.
                    if (pendingPermissionCode != -1 && pendingPermissionTrack != -1)
                        ensureStoragePermission(pendingPermissionCode, pendingPermissionTrack);
                }
                else
                {
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 match the sound types; an empty result array, as from an interrupted
     * request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // The track index comes from the stored request, not from the callback.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared after every result, including codes handled by the base class.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Transport and mode buttons. Play, prev and next act on the service when it holds this
     * playlist; otherwise prev and next only move the list's current index and redraw the rows,
     * without playing.
     */
    @Override
    public void onClick(View view) {
        // The play case hands this list to the service and plays its current index.
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Whatever getCurrentIndex returns is sent, -1 included; 0 is sent only without a
                // playlist.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(intent);
                {
                    getEventName();
                    getString(R.string.Audio67601_activity_title);
                }
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // With the service on this list, the service steps back; otherwise only the list's
            // index moves.
            if (isThisPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Rows are redrawn so the highlight follows the new index.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Next uses AdvanceReason.MANUAL when only the list moves.
            if (isThisPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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

    /**
     * Builds share text for an item. Album, artist and year that are present go in brackets after
     * the title, remote items add their uri, and the result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String audioDesc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
                // with no album, artist or year only the title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    audioDesc += item.title;
                    audioDesc += " (";
                    if (hasAlbum) {
                        audioDesc += album;
                        if (hasArtist) {
                            audioDesc += ", ";
                            audioDesc += artist;
                        }
                        if (hasYear) {
                            audioDesc += ", ";
                            audioDesc += year;
                        }
                    } else if (hasArtist) {
                        audioDesc += artist;
                        if (hasYear) {
                            audioDesc += ", ";
                            audioDesc += year;
                        }
                    } else if (hasYear) {
                        audioDesc += year;
                    }
                    audioDesc += ")";
                } else
                    audioDesc = item.title;

                // Remote items add the uri after a space.
                if (item.isRemote()) {
                    if (audioDesc.length() > 0)
                        audioDesc += " ";
                    audioDesc += item.uri;
                }
            } else {
                // An item without a title is described by its uri, or left empty when that is
                // empty too.
                if (item.uri != null && item.uri.length() > 0)
                    audioDesc = item.uri;
            }
        }
        // Wrapped even when the description is empty or the item is null.
        return getString(R.string.listening_to, audioDesc);
    }

    /**
     * Runs on every showDialog. For the info dialog it shows or hides each section; for the
     * progress dialog it starts the fetch that later replaces it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The view exists only after onCreateDialog, and the fields only while
            // trackInfoShowing is set.
            if (!trackInfoShowing || trackInfoView == null)
                return;
            // An empty title shows the "no title" text.
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null)
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title));

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together when the value is
            // non-empty and hidden together otherwise; the same pattern repeats for album, year,
            // stream info and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll offset is restored in a posted runnable, after the text has been
                    // laid out and the scroll range is known.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            break;
        // Starts the fetch for pendingInfoItem. Live streams get metadata unless the uri last
        // failed; assets are read from a file descriptor; other items from their uri.
        case DIALOG_GETTING_TRACK_INFO:
            // Copied into a final local so the callbacks below keep the item after the field is
            // cleared.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // A live stream whose uri is recorded as failing skips the fetch and shows the
                // dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        MetadataFetchTask.Listener shoutcastListener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 record the url; any other failure is asked again.
                                if (errorCode == -3 || errorCode == -1)
                                    lastBadHtml = url;
                            }

                            // Receives the stream metadata; with a non-null item the info dialog
                            // is shown, and otherwise only the progress dialog is removed.
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // Cleared so the item is no longer saved as a running fetch.
                                pendingInfoItem = null;
                                if (item != null)
                                    showTrackInfoDialog(item, info);
                                else {
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                }
                            }
                        };
                        // Kept in infoTask so onDestroy and the progress dialog's cancel can stop
                        // it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(shoutcastListener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                } else {
                    // The same listener serves asset and stream tasks; it stores the tags and
                    // shows the dialog on the handler.
                    pendingInfoItem = item;
                    TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            // Cleared when the callback arrives, before the posted work runs.
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                    };
                    // Assets are opened through the AssetManager; the playlist folder is prefixed
                    // when set, for example folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(streamListener);
                        infoTask = assetTask;
                        try {
                            String itemPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                itemPath = folder + "/" + itemPath;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened by descriptor, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(itemPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the task and pending item are cleared and the progress
                            // dialog is replaced by a toast naming the track.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio67601.this,
                                            getString(R.string.error_could_not_load_track, item.title),
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        // Non-asset, non-live items are read from their uri.
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example after a finished fetch: the progress dialog is
                // simply removed.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
            }
            break;
        default:
            break;
        }
    }


    /**
     * Builds each managed dialog once; later showDialog calls reuse it until removeDialog discards
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear trackInfoShowing, so the dialog is not restored
                        // after recreation.
                        trackInfoShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate progress dialog shown while the info task runs.
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the running task and removes the dialog, so the next request builds
            // it fresh.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With no task running, cancelling only dismisses the dialog.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progress;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

}
