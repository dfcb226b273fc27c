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
 * The activity is its own click listener for the control buttons and its own row-tap and
 * context-menu listener for PlaylistAdapter, which is why updateList passes this for three adapter
 * arguments.
 */
public class Audio67598
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    private static boolean adsEnabled = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * the placement name "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle; they share a
     * number space only with each other, not with the permission request codes below.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * These three request codes also select the sound type: requestStoragePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION = 1;
    private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION = 3;
    /**
     * Activity-result request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell this result from the runtime permission results.
     */
    private static final int WRITE_SETTINGS_PERMISSION_RINGTONE = 50;

    /**
     * Play and pause sit in the same place; updatePlayPauseButtons keeps exactly one of them
     * visible and looks each up lazily if the field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and filled in onPrepareDialog each time
     * that dialog is shown.
     */
    private View trackInfoView;
    private TextView timeCurrent;
    private TextView timeTotal;
    /**
     * Saved to the bundle while the info dialog is open so the description keeps its scroll
     * position across recreation; set back to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The six info strings are the dialog's content; onPrepareDialog hides the heading, rule and
     * text of any section whose string is null or empty, and all six survive recreation through
     * the bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Null until onCreateOptionsMenu runs, and set back to null when the refresh action is removed
     * from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
     * can start it once refreshItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh action; it is set for expandable
     * playlists and is carried across recreation in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is read on
     * first creation only and cleared after the service connection or updateList uses it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing index 0 once the service and playlist are both ready; onCreate sets it
     * false, so it only matters if something else sets it.
     */
    private boolean autoPlayFirst;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built directly.
     */
    private boolean playlistExpandable;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private int backgroundColor;
    /**
     * Both tints start from the same fixed default until applyColors replaces them from the theme
     * or the given foreground color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound becomes true when the connection callback runs; serviceBinding is set as soon
     * as bindService is called so a second onStart does not bind again while the first bind is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * True from the cache service connection until onStop unbinds it or the service disconnects.
     */
    private boolean cacheBound;
    /**
     * Sound type request code and playlist index carried across the asynchronous permission
     * dialogs and settings screen; -1 means nothing is pending, and every outcome path resets
     * both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Only used to name a station in the fallback share text when no track description is
     * available.
     */
    int stationIndex = -1;
    /**
     * The running cache reconciliation pass; syncCache cancels any earlier one before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask syncTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * The playlist shown in the list; it can be replaced by the service's instance on connection
     * or by a freshly loaded or expanded one from the playlist manager.
     */
    private Playlist playlist;
    /**
     * Set when the service connection delivers the binder; onStop leaves it set and onDestroy
     * clears it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackTimer cacheMonitor;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    /**
     * Alternates on each blink tick so the current-time label shows and hides while playback is
     * paused.
     */
    private boolean blinkOn = false;
    private TextView trackTitle;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found; it is saved
     * to the bundle and compared with the no_track string to decide whether the title needs
     * refreshing.
     */
    private String statusText;
    /**
     * Created on the main thread, so runnables posted from the fetch listeners touch dialogs and
     * fields on the main thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * The track whose info is being fetched; saved to the bundle so a recreated activity knows a
     * fetch was in progress and can start it again when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back empty; volatile because the fetch
     * listener writes it and the UI thread reads it, and differsFromLastBad uses it to skip
     * refetching the same stream.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open or about to be shown; cleared by its OK button or
     * by cancelling it, and saved to the bundle.
     */
    boolean showingTrackInfo;

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio67598_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The gate decides per call, so ads can be allowed or refused each time the base class asks.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    /**
     * After the base reload, the content ad in contentAdLayout is loaded again as well.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the controls and list, restores dialog and title state from the bundle, then either
     * builds the playlist from resources, asks the playlist manager to load it, or waits for a
     * load already running; colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio67598_activity_title);

        // The controls come from a ViewStub; if the stub is already gone (inflated earlier),
        // findViewById returns null and this step is skipped.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View expandedView = viewStub.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (expandedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may have been looked up already, so only missing ones are searched for; each
        // listener is attached only when the view exists in this layout.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The rest of the activity dereferences recyclerView without a null check, so audio_main
        // must contain the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout manager; saveListPosition and restoreListPosition use it to
        // remember the first fully visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info was shown or still being fetched before the restart.
        boolean trackInfoPending = false;

        // Restores the state written in onSaveInstanceState; every key here must match the one
        // used there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            // The key spelling must stay identical to the one in onSaveInstanceState or the
            // remembered URI is lost on recreation.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pendingItem means a fetch was interrupted; trackInfoPending then forces
            // the playlist load below to pass a maximum age of 0 instead of one day.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 because the value is only written while the info dialog is open.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is restored into the view at once, before the service connects, so
            // the title does not flash back to empty.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags let a recreated activity keep its refresh action and spinner state
            // even when the playlist manager is still working.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Only on first creation, so a rotation does not trigger autoplay a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is switched off here; only an explicit AutoPlayTrack index
        // can start playback on arrival.
        autoPlayFirst = false;

        // Three cases: no load running and the playlist is expandable (ask the manager to load the
        // file), no load running and not expandable (build it here), or a load already running
        // (wait for its broadcast).
        if (!Audio67598_PlaylistManager.isLoading(this))
        {
            // Expandability is judged from the track types and files arrays together.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67598_track_types, R.array.Audio67598_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: a fresh launch with no info dialog passes 86,400,000 ms, which is 24
                // hours, as the file's maximum age; with info showing or pending it passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes applied before build.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio67598/playlist_24";
                Playlist.PlaylistExpander resourceExpander = builder.fromResources(this, R.array.Audio67598_track_files, R.array.Audio67598_track_titles, R.array.Audio67598_track_descriptions, R.array.Audio67598_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name is used as the playlist id, which is what later checks compare
                // against the service's playlist.
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                updateList();
            }
        }
        else
        {
            // On a fresh start the expandable and refresh flags are computed here; after
            // recreation they already came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio67598_track_types, R.array.Audio67598_track_files);
            }
            // startRefreshProgress only records the request if the menu does not exist yet;
            // onCreateOptionsMenu shows the spinner later.
            if (Audio67598_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Rotation is only read here and never compared in the shown code.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 means no explicit foreground color, so the colors are taken from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Checks the submenu items that match the current modes each time the menu is shown, so the
     * radio state follows changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int shuffleMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(shuffleMenuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts on OFF so a mode not listed in the switch also checks the off item.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem menuItem = submenu.findItem(repeatModeId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, then shows share as an icon action or removes it, and keeps or removes
     * the refresh action depending on needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareVisible controls the toolbar action; the context-menu share entry is gated
        // separately by shareEnabled.
        if (shareVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is started now that refreshItem is set.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Items that set handled return true here; the rest, including the shuffle items, still go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This activity answers the go-to-current-track item with a toast only.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before expanding, because the new playlist replaces
                // the adapter's data and updateList restores that saved position.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio67598_activity_title);

                handled = true;
                break;
            }
            // Share text comes from the service's current track if it has one, else from this
            // playlist's current item, else from the station name.
            case R.id.share:
            {
                String text = "";
                // Example: now-playing text "Song" with a remote item gives the listening_to text
                // for "Song", a space, then the stream URI; a local item adds no URI.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudio = audioService.getCurrentItem();
                    if (currentAudio != null && currentAudio.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentAudio.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // describeNowPlaying adds artist, album and year in parentheses when the item
                    // has them.
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                // Fallback when neither source produced text.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                handled = true;
                break;
            }
            // The stop request is sent as an intent to the service class rather than as a direct
            // method call.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }
            // The two shuffle items change the mode without a toast.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            default:
            {
                break;
            }
        }

        // handled short-circuits, so the base class only sees items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and refreshes the
     * player views from whatever state is known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start so a change made elsewhere while stopped takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against binding twice while a bind from an earlier onStart is still pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            // The start intent carries player type 0, the same value the play intents in this
            // class send.
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound separately so cache state can be shown even when nothing plays.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, which onStop
        // guarantees after it unregisters.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Run before the service connects, so it shows the stopped state until onServiceConnected
        // refreshes it.
        updatePlayerViews();
    }

    /**
     * When returning from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Non-expandable playlists are built from resources and need no refresh.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio67598_PlaylistManager.readStatus(this);

            // EXPANDED asks for a fresh expansion; SAVED reloads the file with the one-day maximum
            // age; other statuses leave the playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Runs on every pause, so the list position is stored even when the activity is later killed
     * without onStop.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the first visible row plus the playlist's playback state and current index.
        saveListPosition();

        // Cleared here because a retained instance only matters for the configuration change that
        // set it.
        retainingInstance = false;
    }

    /**
     * Releases everything onStart acquired, in reverse spirit: save, cancel, unbind, unregister,
     * drop cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already writing it, so two saves do
        // not overlap.
        if (playlistExpandable && !Audio67598_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }

        // The background pass reads activity fields, so it is stopped before the services it uses
        // are unbound.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered so broadcasts stop reaching views that may be going away.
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

        // These cached views are looked up again on the next updatePlayerViews or setTrackTitle.
        trackTitle = null;
        seekBar = null;

        // Also clears progressWhenReady so a stale spinner request is not replayed.
        stopRefreshProgress();
    }

    /**
     * Cancels an info fetch that would otherwise post to dialogs of a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Overridden without calling super, so nothing runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves dialog, fetch and title state; every key here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only saved while a fetch is in progress; onCreate treats its presence as a pending
        // fetch.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Stored even when empty so a restored dialog shows the same sections.
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across the configuration change; the base class
     * supplies the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs each time a managed dialog is shown, including when the framework restores it after
     * recreation, so a restored pendingItem restarts its fetch here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only when showingTrackInfo is set, from the six info fields.
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section below follows the same rule: heading, rule and text are visible
                    // with the value when it is non-empty, and all three are GONE otherwise.
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would have no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // trackInfoScrollY is read when the runnable runs, so it uses the
                                // restored value or the reset 0.
                                scrollView.post
                                (
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            // No pending item means nothing to fetch, handled by the final else which just removes
            // the progress dialog.
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;
                // Live streams get server metadata; other items get their file tags.
                if (item.type.isLiveStream())
                {
                    // Example: if the last metadata fetch for this same URI came back empty,
                    // lastBadHtml equals it and the network fetch is skipped in favour of empty
                    // info.
                    if (differsFromLastBad(item.uri))
                    {
                        pendingItem = item;

                        MetadataFetchTask.Listener listener =
                            new MetadataFetchTask.Listener()
                            {
                                @Override
                                public void onShoutcastInfo(final ShoutcastInfo info)
                                {
                                    // Comparison is by identity with the shared empty instance;
                                    // any other result clears the remembered bad URI.
                                    if (info != null && info != ShoutcastInfo.empty())
                                    {
                                        lastBadHtml = null;
                                    }
                                    else
                                    {
                                        lastBadHtml = item.uri;
                                    }

                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String source, int error)
                                {
                                    // The empty info that follows is remembered above.
                                }
                            };

                        // Stored in trackInfoTask so cancelling the progress dialog or destroying
                        // the activity can cancel it.
                        MetadataFetchTask fetcher = new MetadataFetchTask(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(item.uri);
                    }
                    else
                    {
                        // Shows title and description without server details, going through the
                        // same path as a fetched result.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // Shared by the asset and stream fetchers; it clears the task and pending item
                    // first so a later recreation does not restart a finished fetch.
                    TrackInfoTask.Listener listener =
                        new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(final String title, final String album, final String artist, final String year)
                            {
                                trackInfoTask = null;

                                pendingItem = null;

                                // The posted runnable swaps the progress dialog for the info
                                // dialog on the main thread.
                                if (handler != null)
                                {
                                    handler.post
                                    (
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // removeDialog discards the managed progress dialog
                                                // so the next request creates a fresh one.
                                                removeDialog(PROGRESS_DIALOG);

                                                // Fetched tags are used only when present. The title
                                                // falls back to the playlist title, and missing tags
                                                // leave album, artist and year empty.
                                                infoTitle = title != null && title.length() > 0 ? title : item.title;
                                                infoAlbum = album;
                                                infoArtist = artist;
                                                infoYear = year;
                                                infoShoutcast = "";
                                                infoDescription = item.description;
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        }
                                    );
                                }
                            }
                        };

                    // Asset tracks are read through a file descriptor from the APK's assets; other
                    // tracks are read by URI.
                    if (item.isAsset())
                    {
                        AssetInfoTask fetcher = new AssetInfoTask(listener);
                        trackInfoTask = fetcher;

                        // Kept outside the try so the descriptor exists when handed to the
                        // fetcher.
                        AssetFileDescriptor fd = null;

                        try
                        {
                            // Asset paths are relative to the playlist folder, if it has one.
                            String source = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                source = folder + "/" + source;
                            }
                            // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; with
                            // no folder, "a.mp3" is opened directly.
                            fd = getAssets().openFd(source);

                            fetcher.execute(fd);
                            return;
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the dialog still opens with the
                            // playlist title and description and empty tags.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post
                                        (
                                                new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        removeDialog(PROGRESS_DIALOG);

                                                        infoTitle = item.title;
                                                        infoAlbum = "";
                                                        infoArtist = "";
                                                        infoYear = "";
                                                        infoShoutcast = "";
                                                        infoDescription = item.description;
                                                        trackInfoScrollY = 0;

                                                        showingTrackInfo = true;
                                                        showDialog(TRACK_INFO_DIALOG);
                                                    }
                                                }
                                        );
                            }
                        }
                    }
                    else
                    {
                        // Non-asset tracks are passed to the stream fetcher by URI.
                        StreamInfoTask fetcher = new StreamInfoTask(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(item.uri);
                    }
                }
            }
            else
            {
                // Posted rather than removed directly, since this runs while the dialog is being
                // prepared.
                if (handler != null)
                {
                    handler.post
                    (
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Creates each managed dialog once; later shows reuse it and only onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case PROGRESS_DIALOG:
            {
                // Indeterminate because the fetchers report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with back cancels the running fetch and clears the pending item so
                // recreation does not restart it.
                progressDialog.setOnCancelListener
                (
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    }
                );
                break;
            }
            case TRACK_INFO_DIALOG:
            {
                // Stored in the field so onPrepareDialog can fill this same view each time.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo so the dialog is not reopened after
                // recreation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton
                                (
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                        .setOnCancelListener
                                (
                                        new DialogInterface.OnCancelListener()
                                        {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                showingTrackInfo = false;
                                            }
                                        }
                                );

                dialog = builder.create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Handles the control buttons; each branch returns when it acts, and ids not matched fall
     * through with no effect.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and starts from the playlist's current index, or
        // 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // 0 makes the track start from the beginning.
                audioService.startPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getString(R.string.Audio67598_activity_title);

                return;
            }
        }

        // Pause and stop only send intents when the service is bound; otherwise the click does
        // nothing.
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);

                return;
            }
        }

        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);

                return;
            }
        }

        // Previous and next move the service when it plays this playlist; otherwise they only move
        // the local current index.
        if (id == R.id.prev)
        {
            // isPlayingThisPlaylist also guarantees audioService is non-null before it is
            // dereferenced below.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);

                return;
            }
            else
            {
                // Rows are refreshed so the highlighted current item follows the new index.
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }
        }

        // Next uses MANUAL as the reason, letting the playlist treat a user skip differently from
        // an automatic advance.
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);

                return;
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }
        }

        // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
        if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;
        }

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }

            return;
        }
    }

    /**
     * Called by the adapter when a row is tapped.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row that has no position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio67598_activity_title);
    }

    /**
     * Builds the row's context menu; groupId is the playlist index and becomes each entry's item
     * id, while the group number picks the action handled in onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int groupId)
    {
        // Example: a downloaded track adds info, play and delete; a queued or downloading track
        // adds stream and cancel; any other downloadable track adds stream, download-and-play and
        // download.
        if (playlist != null && playlist.isValidIndex(groupId))
        {
            AudioItem item = playlist.getItem(groupId);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog.
                menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);

                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Cache entries are offered only while the cache service is bound and the item
                    // is downloadable and not a live stream.
                    CacheItem cacheItem = cacheService.getItem(item.uri);
                    if (cacheItem.downloaded)
                    {
                        menu.add(14, groupId, 0, R.string.audio_context_menu_play);
                        menu.add(19, groupId, 0, R.string.audio_context_menu_delete_download);
                    }
                    else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(15, groupId, 0, R.string.audio_context_menu_play_stream);
                        menu.add(13, groupId, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else
                    {
                        menu.add(15, groupId, 0, R.string.audio_context_menu_play_stream);
                        menu.add(11, groupId, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, groupId, 0, R.string.audio_context_menu_download);
                    }
                    // Pause (only when playing) and stop are offered just for the service's
                    // current track in this same playlist.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(groupId))
                    {
                        if (audioService.isPlaying())
                            menu.add(16, groupId, 0, R.string.audio_context_menu_pause);
                        menu.add(17, groupId, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewind is offered for every cached-capable track; it resets the stored
                    // progress even when the track is not playing.
                    menu.add(18, groupId, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // An index that yields no item still gets the generic title and the sound and
                // share entries below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, so devices without a phone type do not
            // see it.
            if (ringtoneEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist index from onCreateItemContextMenu and the group number selects
     * the action; known groups return true, others go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 is the id of items not created by this activity's menu builder.
        int index = item.getItemId();
        if (index != -1)
        {
            int group = item.getGroupId();
            // Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 13 manage downloads, 14 and
            // 15 play, 16 to 18 pause, stop and rewind, 19 deletes a download.
            switch (group)
            {
                // Sound groups first need write-settings; if it is already granted they go on to
                // the storage permission, otherwise they ask for write-settings and continue from
                // onActivityResult.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION, index);
                        }
                        else
                        {
                            requestSettingsPermission(WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION, index);
                        }
                        else
                        {
                            requestSettingsPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION, index);
                        }
                        else
                        {
                            requestSettingsPermission(WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION, index);
                        }
                    }
                    break;
                }
                // Shares a description of the chosen track, not of the one playing.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // Falls back to the station name when the description is empty.
                                String text = describeNowPlaying(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // The progress dialog's onPrepareDialog starts the fetch for pendingItem.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                // Download and play: the cache service is given a pending PLAY intent to fire once
                // the download finishes.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Distinct request codes keep these PendingIntents from being merged
                            // with earlier ones that have an equal intent.
                            int onTapCode = IdGenerator.next();

                            Playlist copy = playlist;
                            String title = audioItem.title;
                            // The play intent carries the index, playlist id, manager prefix,
                            // title and a pending load intent, so the service can reload this
                            // playlist from its file when it fires.
                            Intent startIntent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                            if (copy != null)
                            {
                                startIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", copy.id);
                            }
                            String prefix = Audio67598_PlaylistManager.getPrefix();
                            startIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (title != null && !title.isEmpty())
                            {
                                startIntent.putExtra("com.brirotec.touba.extra.TITLE", title);
                            }
                            // The load intent reads the same JSON file that savePlaylistToFile
                            // writes.
                            Intent loadIntent = Audio67598_PlaylistManager.createLoadIntent(this, "Audio67598_playlist.json");
                            startIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // A null PendingIntent leads to the unable-to-start toast instead of a
                            // download.
                            PendingIntent onTapPendingIntent = PendingIntent.getService(this, onTapCode, startIntent, 0);
                            if (onTapPendingIntent != null)
                            {
                                // With the cache service bound the call is direct; otherwise the
                                // same request is sent as a DOWNLOAD intent with the autoplay
                                // extras.
                                if (cacheService != null)
                                {
                                    String fromUri = audioItem.uri;
                                    cacheService.download(fromUri, false, true, onTapPendingIntent);
                                }
                                else
                                {
                                    // The application context is used so the request does not hold
                                    // this activity.
                                    Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", onTapPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio67598_activity_title);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download: no autoplay intent, either directly or through a DOWNLOAD intent
                // with AUTOPLAY false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancel needs the bound cache service; without it the request is dropped.
                case 13:
                {
                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Playing a download and playing the stream both go through playTrack; the service
                // decides which source to use.
                case 14:
                case 15:
                {
                    playTrack(index);

                    getEventName();
                    getString(R.string.Audio67598_activity_title);
                    break;
                }
                // Pause and stop act only when the service plays this playlist and the index is
                // its current track.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                        {
                            // startPosition 0 and autoplay off are set before the intent so the
                            // service does not resume this track by itself.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Rewind seeks the playing track to 0 and resets its stored cache progress; for
                // other tracks it only resets the stored progress, which needs the cache service.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;

                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            changed = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);

                                changed = true;
                            }
                        }

                        // Rows are refreshed only when something was reset.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete falls back to a DELETE intent to the cache service when it is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Groups this activity does not know are left to the base class.
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            // Every handled group reports the item as consumed, even when its preconditions were
            // not met.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Links the activity to the audio service: on connection it refreshes views, reconciles
     * playlists, and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service; get() may return null, which the checks
            // below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Views are refreshed first so the seek bar and title reflect the service's state.
            updatePlayerViews();

            // A paused track on this playlist restarts the blinking time label.
            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            // Playlist reconciliation needs both sides; without a local playlist, autoplay waits
            // for updateList.
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service is given this playlist without autoplay so the play button
                // knows what to play.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    Playlist playlistCopy = audioPlaylist;

                    // When the service already plays the same playlist, the activity adopts the
                    // service's instance so both share one current index and order.
                    if (playlist.isSamePlaylist(playlistCopy))
                    {
                        Playlist newPlaylist = playlistCopy;
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlistCopy);
                        }
                    }
                }

                // Example: launched with AutoPlayTrack 2, track 2 plays now and the index is
                // cleared so neither a later connection nor updateList plays it again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators reflect the stored modes, which may differ from what the icons showed
            // before binding.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };


    /**
     * Background pass that lines each playlist item's cache entry up with the files on disk and
     * with what the player is doing, then refreshes the list once if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's fields.
         */
        Audio67598 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Example: an entry marked downloaded whose file is missing is marked not downloaded,
         * changed becomes true, and onPostExecute refreshes the rows.
         */
        @Override
        protected final Object doInBackground(Object[] nothing)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Holds whether caching is enabled; when false every downloaded entry counts as
                // missing from disk.
                boolean cacheFileExists = CacheSettings.isCacheEnabled();

                boolean autoDownload = false;
                // When on, entries found QUEUED are started by this pass.
                autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the service bound the pass also updates playing state; without it only the
                // disk checks run.
                if (activity.audioService != null)
                {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist's playback the empty item is used, so no item in this
                    // list counts as playing.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked on each item so syncCache or onStop can stop the loop
                    // early.
                    for (int pos = 0; !isCancelled() && pos < count; ++pos)
                    {
                        AudioItem item = currentPlaylist.getItem(pos);
                        if (item != null)
                        {
                            String source = item.uri;
                            boolean playing = item.isSameAs(playingItem);

                            // Items without a cache entry skip the disk checks and only get the
                            // playing-state update below.
                            if (activity.cacheService.hasCacheEntry(source))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(source);
                                // A downloaded entry is kept only while caching is on and the file
                                // exists.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileValid = cacheFileExists && activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (!fileValid)
                                    {
                                        activity.cacheService.setDownloaded(source, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // An entry whose state says DOWNLOADED but whose flag is not
                                    // set is fixed either way: the flag is set when the file
                                    // exists, otherwise the state goes back to NONE.
                                    CacheItem.CacheState currentState = cacheItem.state;
                                    if (currentState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileValid = cacheFileExists && activity.isCachedFileOnDisk(cacheItem.fileName);
                                        if (fileValid)
                                        {
                                            activity.cacheService.setDownloaded(source, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state is read from the same cacheItem object fetched before
                                // the updates above.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && !(samePlaylist && playing))
                                {
                                    activity.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (samePlaylist && playing)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState newCacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(source, newCacheState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the two disk checks run; continue skips entries
                    // that need no change so changed stays accurate.
                    int count = currentPlaylist.size();
                    for (int pos = 0; !isCancelled() && pos < count; ++pos)
                    {
                        AudioItem item = currentPlaylist.getItem(pos);
                        if (item != null)
                        {
                            String source = item.uri;
                            if (activity.cacheService.hasCacheEntry(source))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(source);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileValid = cacheFileExists && activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (!fileValid)
                                    {
                                        activity.cacheService.setDownloaded(source, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    CacheItem.CacheState currentState = cacheItem.state;
                                    if (currentState == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileValid = cacheFileExists && activity.isCachedFileOnDisk(cacheItem.fileName);
                                        if (fileValid)
                                        {
                                            activity.cacheService.setDownloaded(source, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(source, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // A Boolean so onPostExecute can decide whether the adapter must be refreshed.
            return changed;
        }

        /**
         * Runs on the main thread, so the adapter can be notified here.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled pass is not applied, and the view may already be gone.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Links the activity to the cache service and starts a reconciliation pass once it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            // The cache service must be set before syncCache, since the pass reads it through the
            // activity.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache file is selected before the prefetch, and both before the sync pass uses
            // the cache entries.
            cacheService.selectFile("audio_cache.dat");

            cacheService.prefetch("Audio67598_cache.dat");
            syncCache();
        }

        // Only the bound flag and monitor are cleared; cacheService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheMonitor = null;
        }
    };


    /**
     * While paused the timer toggles the current-time label on each tick; resetBlink stops it and
     * leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer
            (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (timeCurrent != null)
                            {
                                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                                blinkOn = !blinkOn;
                            }
                        }
                    }
            );


    /**
     * Example: called from onCreate before the menu exists, refreshItem is null, so
     * progressWhenReady is set and onCreateOptionsMenu shows the spinner later.
     */
    private void startRefreshProgress()
    {
        boolean progressAdded = false;

        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressAdded = true;
        }
        // Cleared once the spinner is shown so it is not started twice.
        progressWhenReady = !progressAdded;
    }

    /**
     * Removes the spinner and drops any request that was still waiting for the menu.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service; without a service playing this
     * playlist everything is reset to the no-track state.
     */
    private void updatePlayerViews()
    {
        // Looked up every time because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Playback of another activity's playlist is treated as no playback here.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The seek bar uses the units returned by getDuration directly as its range.
                    int duration = audioService.getDuration();
                    // The seek bar uses the units returned by getDuration, the same units that
                    // getPosition and seekTo use.
                    seekBar.setMax(duration);

                    // The title is taken from the service only when no title view is cached yet,
                    // no text is known, or the text still says no track, so error or custom text
                    // is not overwritten.
                    if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }

                    // -1 means no position is known, shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        String text = TimeFormatter.format(position);
                        setTimeCurrent(text);
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setTimeCurrent("0:00");
                    }

                    // Read again for the total label; -1 shows 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        String text = TimeFormatter.format(duration);
                        setTimeTotal(text);
                    }
                    else
                    {
                        setTimeTotal("0:00");
                    }

                    // Progress updates are started only while playing; progressUpdater keeps
                    // rescheduling itself every 1000 ms until playback stops.
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh, so there is always just one.
                seekBar.setOnSeekBarChangeListener
                        (
                                new SeekBar.OnSeekBarChangeListener()
                                {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                                    {
                                        // Only user drags seek, and only when the service plays
                                        // this playlist; the label still follows the drag in
                                        // either case.
                                        if (fromUser && audioService != null)
                                        {
                                            if (isPlayingThisPlaylist())
                                            {
                                                audioService.seekTo(progress);
                                            }

                                            String text = TimeFormatter.format(progress);
                                            setTimeCurrent(text);
                                        }
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar)
                                    {
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar)
                                    {
                                    }
                                }
                        );

                // The button state follows the service's playing flag.
                boolean showPause = audioService.isPlaying();
                updatePlayPauseButtons(showPause);
            }
            else
            {
                // Reset path: disabled bar, play button shown, 0:00 times, no_track title and a
                // steady time label.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stops the blinking so a paused-then-stopped track does not leave the label
                // hidden.
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Polls the service once a second while it plays and moves the seek bar and current time.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        String text = TimeFormatter.format(position);
                        setTimeCurrent(text);
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        setTimeCurrent("0:00");
                    }

                    // Rescheduling stops as soon as the service is not playing, so a pause or stop
                    // ends the polling.
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Asks the playlist manager service to write the current playlist to its JSON file.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.brirotec.touba.Audio67598.PlaylistManager.action.SAVE", null, this, Audio67598_PlaylistManager.class);
        saveIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67598_playlist.json");

        // The playlist is handed over through the manager's static slot before the intent is sent,
        // since the intent names only the file.
        Audio67598_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Needs both the timer and the label; without the label there is nothing to reset.
     */
    private void resetBlink()
    {
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)"; a
     * remote item then adds a space and its URI, and an item with no title gives its URI alone.
     */
    private String describeNowPlaying(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            String nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // present, joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear)
                {
                    String artistAndAlbum = nowPlaying + " (";
                    if (haveArtist)
                    {
                        artistAndAlbum += artist;

                        if (haveAlbum)
                        {
                            artistAndAlbum += ", " + album;
                        }

                        if (haveYear)
                        {
                            artistAndAlbum += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        artistAndAlbum += album;

                        if (haveYear)
                        {
                            artistAndAlbum += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        artistAndAlbum += year;
                    }
                    artistAndAlbum += ")";

                    nowPlaying = artistAndAlbum;
                }

                // Remote items add their URI so the receiver of the shared text can open the
                // stream.
                if (audioItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }

                text = nowPlaying;
            }
            else
            {
                // Without a title the URI is used; with neither, the text stays empty.
                nowPlaying = audioItem.uri;
                if (nowPlaying != null && nowPlaying.length() > 0)
                {
                    text = nowPlaying;
                }
            }
        }

        // The result is always passed through the listening_to format, including when the
        // description is empty.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Asks the playlist manager to load the playlist file; the outcome arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.brirotec.touba.Audio67598.PlaylistManager.action.LOAD", null, this, Audio67598_PlaylistManager.class);
        loadIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67598_playlist.json");
        // The manager compares the file's age with this value to decide whether it may be used.
        loadIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Opens the info dialog for a live stream, with the server details when info is non-empty.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared at once so a recreation before the post runs does not restart the fetch.
        trackInfoTask = null;

        pendingItem = null;

        if (handler != null)
        {
            // Posted because the metadata listener may not run on the main thread.
            handler.post
                    (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(PROGRESS_DIALOG);

                                    String shoutcast;

                                    // The same identity check against the empty instance used when
                                    // remembering bad URIs.
                                    if (info != null && info != ShoutcastInfo.empty())
                                    {
                                        String eol = System.getProperty("line.separator");
                                        // Example: item title "Radio" and song "Tune" give
                                        // "Radio", two line separators, then "Tune"; an empty song
                                        // title leaves just "Radio".
                                        infoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
                                        // Five lines: online or offline status, current and unique
                                        // listeners, peak listeners, maximum listeners and
                                        // bitrate.
                                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                                getString(R.string.metadata_bitrate, info.bitrate);
                                    }
                                    else
                                    {
                                        infoTitle = item.title;
                                        shoutcast = "";
                                    }

                                    infoShoutcast = shoutcast;
                                    infoArtist = "";
                                    infoAlbum = "";
                                    infoYear = "";
                                    infoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);

                                    differsFromLastBad(item.uri);
                                }
                            }
                    );
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; other modes set the shuffle drawable
     * tinted inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the icon, stores
     * the mode, and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist != null)
        {
            // Switching to SHUFFLE reshuffles this playlist each time.
            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }
        // The service's playlist may be a different object from this one, so it gets the mode too.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when its order differs from this playlist's
                // or there is no local playlist, so a list that already shares this order is not
                // shuffled a second time.
                boolean differentPlaylist = currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist);
                if (differentPlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored under PLAYLIST_MODE, the key getStoredShuffleMode reads.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * OFF is tinted inactive; ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain
     * repeat drawable, both tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The SRC_IN active tint set after the primary color is the one that stays on the
                // view.
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then this playlist, icon, stored preference
     * and optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * A small OK/Cancel dialog; both buttons go to the same listener, which tells them apart by
     * the which argument, and back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton
                        (
                                android.R.string.ok,
                                listener
                        )
                .setNegativeButton
                        (
                                android.R.string.cancel,
                                listener
                        )
                .setOnCancelListener
                        (
                                cancelListener
                        )
                .create()
                .show();
    }

    /**
     * Shows pause only while playing and the service plays this playlist; every other case shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean shouldHide = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (shouldHide)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (shouldHide)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the cache service to build the full path; a null or empty name counts as missing.
     */
    private boolean isCachedFileOnDisk(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL returns false, so no metadata fetch is started for it.
     */
    private boolean differsFromLastBad(String itemUrl)
    {
        return itemUrl != null && !itemUrl.equals(lastBadHtml);
    }

    /**
     * Second permission step for setting a sound; when storage is already granted the sound is set
     * at once, otherwise the system request returns through onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int index)
    {
        // Stored first because the rationale dialog and the system request answer asynchronously.
        pendingType = requestCode;
        pendingIndex = index;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises it, the rationale is shown and OK sends the request; cancel
            // or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog
                (
                    rationale,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            final int button = which;
                            switch (button)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingType holds the same code as requestCode, so the
                                    // result can be mapped back to the sound type.
                                    ActivityCompat.requestPermissions
                                            (
                                                    Audio67598.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingType
                                            );
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                                default:
                                {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No rationale needed: the request goes straight to the system with the sound's
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Example: request code 2 with the permission already granted sets the item as the
            // notification sound.
            switch (requestCode)
            {
                case WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }
            // Cleared once the sound request has been sent to the service.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Maps the request code back to a sound type and sets it for pendingIndex when granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case WRITE_EXTERNAL_STORAGE_RINGTONE_PERMISSION:
            {
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case WRITE_EXTERNAL_STORAGE_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case WRITE_EXTERNAL_STORAGE_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Created once with empty text and reused by later calls.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First permission step for setting a sound when the app cannot write system settings; OK
     * opens the system screen for this package.
     */
    private void requestSettingsPermission(int requestCode, int index)
    {
        pendingType = requestCode;
        pendingIndex = index;

        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog
        (
            rationale,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    final int button = which;
                    switch (button)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The package URI opens the write-settings page for this app directly.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.brirotec.touba"));
                            // The user's choice is read back in onActivityResult under this
                            // request code.
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_RINGTONE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                        default:
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * Returning from the write-settings screen continues with the storage step when access was
     * given; the result code is not relied on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION_RINGTONE:
            {
                // The setting is checked again because the screen's result code does not say
                // whether access was given.
                boolean granted = canWriteSettings();
                if (granted)
                {
                    // Both pending values must still be set, since a cancel elsewhere may have
                    // cleared them.
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when no
     * preferences are returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Null only when getPlayerPrefs returns null, because a missing key defaults to OFF.
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE, written by setRepeatMode.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, written by setShuffleMode, with the same valueOf rule.
     */
    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        // updatePlayerViews and AudioServiceReceiver compare statusText with no_track to decide
        // whether to replace or clear it.
        statusText = title;

        if (trackTitle == null)
        {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null)
        {
            trackTitle.setText(title);
        }
    }

    /**
     * Looks the label up on first use; the blink timer and resetBlink use the same field.
     */
    private void setTimeCurrent(String text)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null)
        {
            timeTotal.setText(text);
        }
    }

    /**
     * A private preferences file holding the shuffle and repeat modes; any code opening the same
     * name shares them.
     */
    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache()
    {
        // Cancelling the earlier pass means its onPostExecute does not run, so only the newest
        // pass refreshes the list.
        if (syncTask != null)
        {
            syncTask.cancel(true);
        }
        // A new task each time, because an AsyncTask can execute only once.
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to the first row.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state and its current index in
     * this activity's preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == -1)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    // Playback state and current track are only stored when a playlist exists.
                    if (playlist != null)
                    {
                        AudioService.PlaybackState playbackState = playlist.playbackState;
                        editor.putString("playerState", playbackState.name());

                        int position = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", position);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays, save it to the
     * JSON file and broadcast PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.brirotec.touba.Audio67598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio67598_PlaylistManager.class);

        // The shell carries the key, source, modes and id; the manager fills its tracks.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio67598/playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist expandedPlaylist = builder.build();

        // Handed over through the static slot before the intent is sent, as with saving.
        Audio67598_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67598_track_files);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67598_track_titles);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67598_track_descriptions);
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67598_track_types);

        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67598_playlist.json");
        // With this flag the manager also writes the file, so the EXPANDED handler does not save
        // again.
        expandIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    /**
     * Attaches or updates the adapter, restores the list position, starts a cache pass and runs
     * any pending autoplay.
     */
    private void updateList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter
            (
                new PlaylistAdapter
                (
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio67598
                )
            );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The position is restored after the data is in place, otherwise there would be no rows to
        // scroll to.
        restoreListPosition();
        syncCache();

        // Autoplay needs both the playlist and the service; otherwise it stays pending for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; it does not interrupt the service when it is playing, or paused on
                // this same playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }

                // Cleared either way, so the request is used at most once.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the toasts.
     */
    private String getTypeName(int type)
    {
        String name = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                // Only the three sound types are valid here.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Builds "audio_event" from the activity type text.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android M there is no runtime check for writing settings, so access counts as given.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the outcome of a sound request sent to SetRingtoneService, naming the sound type.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A missing type extra is treated as a ringtone.
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                showToast(getString(R.string.sound_set, getTypeName(type)));
            }
            else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action))
            {
                showToast(getString(R.string.unable_to_set_sound, getTypeName(type)));
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Used to hide the ringtone entry and to refuse ringtones on devices without a phone.
        return telephonyManager == null
                ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The sound file is written to external storage, so it must be mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks storage, playlist, a valid index, a non-live track and, for ringtones, telephony;
     * each failing check shows a toast instead of sending the request.
     */
    private void setAsRingtone(int groupId, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(groupId))
                {
                    audioItem = playlist.getItem(groupId);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are still allowed without telephony.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service gets the item, the playlist folder for resolving asset
                            // paths, and the type; it reports back through SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A background of -1 leaves the controls background unchanged; the foreground goes to the
     * one-argument overload.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        // The background is applied to the controls layout found under the music_controls id.
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }

        applyColors(foregroundColor);
    }

    /**
     * Sets activeColor and inactiveColor and tints every control; shuffle and repeat start
     * inactive until their icons are updated.
     */
    private void applyColors(int foregroundColor)
    {
        // -1 takes the text color from the toolbar theme; if that theme is not set, activeColor
        // keeps its previous value.
        if (foregroundColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = foregroundColor;
            }
        }
        else
        {
            activeColor = foregroundColor;
        }

        // Starts equal to the active color and is replaced by the theme's secondary text color
        // when the toolbar theme exists.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null)
        {
            currentText.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to active for the current mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null)
        {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Turns the audio service's broadcasts into view updates, but only while the service plays
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts for another playlist are ignored entirely, so this activity's views stay
            // in their reset state.
            if (isPlayingThisPlaylist())
            {
                if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                    intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                    // The state name must match a PlaybackState constant or valueOf throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows the pause button and resets the bar and time before the
                        // track starts.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetBlink();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");

                            break;
                        }
                        // Playing redraws everything, which also restarts the once-a-second
                        // progress polling.
                        case Playing:
                        {
                            updatePlayerViews();
                            updatePlayPauseButtons(true);
                            resetBlink();

                            break;
                        }
                        // Paused shows play and starts the blinking time label.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }

                            break;
                        }
                        // Stopped resets bar, time and buttons; the seek bar is looked up again
                        // because onStop may have dropped it.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");

                            updatePlayPauseButtons(false);
                            resetBlink();

                            // A real title is cleared, but the no_track text is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    // Rows are refreshed after every state change so the current-track marker
                    // follows it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position is given in the same units as the seek bar range.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        String text = TimeFormatter.format(position);
                        setTimeCurrent(text);
                    }
                }
                else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text shows no_track; otherwise the text is shown, with the stopped
                    // case below.
                    String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                // Once stopped, new text clears the title instead of replacing it.
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Track changes need no handling here.
                }
                else if ("com.brirotec.touba.broadcast.ERROR".equals(action))
                {
                    // The error text replaces the track title; a missing message changes nothing.
                    String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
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
     * Handles the playlist manager's answers: loaded and expanded playlists replace the current
     * one, a missing file triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service gets the new playlist when it has none or already plays this one.
                boolean updateService = true;
                // Decided before the playlist field is replaced, because the check compares the
                // service's playlist with the old one.
                if (audioService == null)
                {
                    updateService = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                    {
                        updateService = false;
                    }
                }

                // The user's stored modes are read before the new playlist replaces the old one
                // and are applied to it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static slot rather than in the
                // broadcast.
                Playlist newPlaylist = Audio67598_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service's current track onto the new playlist before the list
                    // shows it.
                    setAudioPlaylistCopy(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back to the file.
                    savePlaylistToFile();

                    // Only a service that had no playlist or played this same one gets the new
                    // playlist.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerViews();

                    // A paused track on this playlist restarts the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file means the playlist is expanded from the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for a loaded playlist, decided before the field changes.
                boolean updateService = true;
                if (audioService == null)
                {
                    updateService = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
                    {
                        updateService = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio67598_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAudioPlaylistCopy(playlist);

                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // No save here, since the expand request asked the manager to save after
                    // expanding.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner even when the manager had no playlist to hand over.
                stopRefreshProgress();
            }
            else if ("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.brirotec.touba.Audio67598.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the status from the extra is examined; the broadcast carries it as a
                // PlaylistStatus name.
                String playlistStatus = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    // A name that matches no constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track selected in
     * it.
     */
    private void setAudioPlaylistCopy(final Playlist playlist)
    {
        // Needs both the service and a playlist; otherwise nothing is passed to the service.
        if (this.audioService != null && playlist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Called before the service's playlist is compared below.
                Playlist.sync();

                // The comparison is against the activity's playlist field; a match skips
                // re-locating the current track.
                if (!servicePlaylist.matches(this.playlist))
                {
                    // A different playlist is left with the service, and the new one is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // The service's index is kept only when it still points at the item the
                    // service is playing.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new playlist, first as the
                    // same item and then by URI; with no playing item the index becomes -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // Example: the service plays URI "u" at index 4 of the old list and
                            // "u" sits at index 2 of the new one, so index 2 becomes current.
                            int trackIndex = playlist.indexOf(serviceItem);

                            if (trackIndex == -1)
                            {
                                trackIndex = playlist.indexOfUri(serviceItem.uri);
                            }

                            currentIndex = trackIndex;
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index the new playlist does not hold, such as -1, leaves its current
                    // index unchanged.
                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied so saveListPosition stores the service's state.
                playlist.playbackState = this.audioService.getState();
            }

            // From here the service works on the new playlist object, starting from the beginning
            // of a track.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * True when the service's playlist is the same playlist as this activity's; player controls
     * and broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Makes index current in this playlist and asks the service to play it; without the service
     * only the index moves.
     */
    private void playTrack(int index)
    {
        Playlist currentPlaylist = this.playlist;
        if (currentPlaylist != null)
        {
            // The index is set before the item is read, so the adapter and playlist agree on the
            // current row.
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so an index the adapter does not hold plays
        // nothing.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (this.audioService != null)
            {
                // Gives the service this playlist, starting from the beginning with autoplay off.
                this.audioService.setPlaylist(playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);

                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Dropping the cached title view lets the next refresh fetch the new track's
                // title.
                trackTitle = null;
                // When not bound yet, the same play intent is used to bind; otherwise the views
                // are refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerViews();
                }
            }
        }
    }
}
