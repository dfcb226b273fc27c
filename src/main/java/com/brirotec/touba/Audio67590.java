/*
 * Runs a music screen that lists one playlist of audio tracks and drives a bound AudioService and
 * AudioCacheService through transport buttons, a seek bar, shuffle and repeat indicators, and a
 * per-row context menu. onStart binds both services and registers three local broadcast receivers,
 * and onStop undoes all of it, so the service fields can be null at any moment and nearly every
 * method checks them first. The playlist is either built at once from four resource arrays or
 * loaded and expanded by Audio67590_PlaylistManager, whose broadcasts replace typePlaylist, hand
 * it to the player and refresh the list. Track-info dialogs start a background task from
 * onPrepareDialog, and ringtone, notification and alarm requests pass through the write-settings
 * and storage permission steps, carried by pendingRequestCode and pendingItemIndex. Repeat and
 * shuffle modes are kept in one named preferences file, while list position and current track go
 * to the activity's own preferences.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as its own click listener for every transport and indicator button, and as the adapter's
 * listener for row taps and row long-press menus, so PlaylistAdapter calls back into onItemClick
 * and onCreateItemContextMenu here.
 */
public class Audio67590 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog; the first is the filled-in
     * info dialog, the second an indeterminate progress dialog whose preparation starts the fetch.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sound types sent to SetRingtoneService in the RINGTONE_TYPE extra and turned into names by
     * getTypeName, which throws for any other value; they are not the permission request codes
     * below, and ALARM is 4 while its request code is 3, so the two sets must be mapped through a
     * switch and never passed for each other.
     */
    private final static int RINGTONE = 1;
    private final static int NOTIFICATION = 2;
    private final static int ALARM = 4;

    /**
     * Request codes for the storage permission request; onRequestPermissionsResult and
     * requestWriteSettingsOrSetRingtone switch on them to pick the sound type, and they are also
     * stored in pendingRequestCode while a dialog or the settings screen is open.
     */
    private final int perm_request_ringtone = 1;
    private final int perm_request_notification = 2;
    private final int perm_request_alarm = 3;

    /**
     * The one CacheSyncTask that may be running; syncCache cancels it before starting another and
     * onStop cancels it, so at most one pass is tracked at a time.
     */
    private CacheSyncTask cacheTask;
    /**
     * Last text put in the track title; it is saved across recreation and compared with the
     * no_track string to decide whether a new status may overwrite the title.
     */
    private String statusText;
    /**
     * Obtained in onCreate, before onStart registers and onStop unregisters the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from the binder when the connection completes and cleared in onDestroy; null before the
     * first bind finishes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;

    /**
     * Static, so every instance of this screen shares the same gate object when shouldShowAds asks
     * it.
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio67590_activity_title);
    }

    private int tintColor;
    @Override
    protected final void applyColors(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            tintColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(tintColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll offset of its ScrollView while the dialog is showing.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and reapplied by a
     * posted scrollTo when the description is shown again.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; null or empty hides the heading, divider and text of that
     * row, and all six are saved and restored so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value in saved state makes onCreate ask for a
     * fresh playlist load, and the fetch callbacks compare against it to drop results for an item
     * no longer wanted.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch; MetadataFetchTask, AssetInfoTask and StreamInfoTask are all stored
     * here, so cancel and onDestroy reach whichever one is active.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata fetch failed with code -3 or -1; hasNewHtml
     * returns false for it so that stream is not fetched again. It is written from a task listener
     * and read on the UI thread, and volatile makes each write visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Passed to StationNames.getName to build the fallback share text when no track text could be
     * formed.
     */
    int selectedIndex = -1;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded; then the
     * playlist comes from the playlist manager, onRestart reloads it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; while true, the first track is played once both the service and the
     * playlist are ready, and each path that plays it clears the flag so it fires once.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    /**
     * Remembers that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu replays the request and it is saved across recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether the options menu keeps the refresh item; only expandable playlists set it.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog should be on screen; both the OK button and cancel clear it, and
     * it is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; it is replaced when the manager broadcasts a loaded or
     * expanded playlist, and by the service's own instance when the service already holds the same
     * playlist.
     */
    private Playlist typePlaylist;
    private PlaybackTimer itemInfoLoader;
    /**
     * View caches filled lazily by the setters below; onStop clears the title and seek bar so they
     * are looked up again in the next view state.
     */
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors in onCreate replaces them, with shuffleColor tinting
     * active controls and text and inactiveColor tinting the indicators that are off.
     */
    private int shuffleColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * updatePlayPauseButtons keeps exactly one of these two visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Together these stop onStart from binding twice: bindingInProgress is set before bindService,
     * serviceBound when the connection arrives, and onStop clears both only after a bound service
     * is unbound.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected
     * or refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Switches for the context-menu entries and the share action; the menu code checks them both
     * when adding entries and when handling a selection.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareActionMenu = true;

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isAllowed(this, "none");
    }

	@Override
	protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
	}

    @Override
    public final void reloadAds()
    {
        super.reloadAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Runs after bindService in onStart or playTrack; it fills the controls, restarts blinking for
     * a paused track of this playlist, settles which playlist the player holds and then performs
     * any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The null checks below cover the case that serviceRef.get() yields null, in which
            // case only the flag and the controls are updated.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            updateControls();

            // A paused track of this playlist makes the elapsed-time label blink from the moment
            // the screen reconnects.
            if (audioService != null && isOwnPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Handoff rules: a player with no playlist or an empty one gets ours; a player already
            // holding the same playlist keeps its instance and we adopt it; a player on another
            // playlist is left alone until the user plays something here.
            if (typePlaylist != null && audioService != null) {
                boolean replace = false;

                Playlist before = audioService.getPlaylist();

                if (before == null || before.size() == 0) {
                    replace = true;
                } else if (typePlaylist.isSamePlaylist(before)) {
                    // Adopting the service's instance makes this screen and the player share one
                    // current index and one shuffle order, and the adapter is pointed at that same
                    // object.
                    typePlaylist = before;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(before);
                    }
                }

                if (replace) {
                    audioService.setPlaylist(typePlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over autoPlayFirst, and both are cleared
                // so a later reconnect does not play again; for example AutoPlayTrack 3 plays row
                // 3 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are redrawn after the playlist may have been swapped for the service's
            // instance.
            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect the service is given the two cache file names and a CacheSyncTask starts, so the
     * row states reflect the files on disk as soon as the cache is reachable.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio67590_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            itemInfoLoader = null;
        }
    };

    /**
     * Each run flips timeCurrentView between visible and invisible; it is started when this
     * playlist is paused and stopBlinking ends it and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility to apply on the next blink tick, toggled after each one.
     */
    private boolean blinkVisible = false;

    /**
     * Polls the player once a second while it plays; it posts itself again only when isPlaying is
     * true, so a pause or stop ends the loop without any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // -1 from getPosition means no position, and the label shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // Rescheduling on the seek bar ties the callbacks to that view's message queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * If the refresh item exists the spinner layout replaces its icon now; otherwise
     * progressActive records the request so onCreateOptionsMenu can start it once the item is
     * created.
     */
    private void startActionProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Clears the request flag in both cases, so a spinner that never appeared is not started
     * later.
     */
    private void stopActionProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones; each failure shows a toast naming the sound type, and
     * success starts SetRingtoneService, whose result comes back to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (typePlaylist != null) {
                AudioItem item = (typePlaylist.isValidIndex(index)) ? typePlaylist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", typePlaylist.folder);
                        intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the ringtone service's result broadcasts into a toast; a missing type extra is read as
     * RINGTONE, so getTypeName always gets a valid value from it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getTypeName(type)));
            }
        }
    }

    /**
     * Reacts to the player's broadcasts by updating the title, seek bar, time labels and buttons;
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the player holds another playlist, so this screen's
            // controls never follow a list it does not show.
            if (!isOwnPlaylistPlaying()) return;

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState constant
                // name, so the sender must put a constant name in it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Stopped resets the seek bar, time and buttons, and blanks the title only
                    // when it shows real text rather than the no_track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new now-playing text and the pause button before the
                    // first position arrives.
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

                    // updateControls re-reads duration and position and restarts the once-a-second
                    // progress polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Every state change repaints all rows so the row marking the current track
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates move the seek bar and label only when the seek bar has been looked
            // up.
            if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            // Empty text becomes the no_track string; real text while stopped is replaced by an
            // empty title when the title already shows something else, matching the Stopped branch
            // above.
            if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitle(trackText);
                return;
            }

            if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A broadcast error without a message leaves the title unchanged.
            if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * The pause button shows only when the player is playing and holds this playlist; for example,
     * while another playlist plays, this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isOwnPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only acts once timeCurrentView has been looked up; forcing it visible keeps the label from
     * staying hidden if a blink tick left it invisible.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on each call; with a player holding this playlist the
     * controls are enabled and filled from it, otherwise everything is reset to zeros and the
     * no_track title.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isOwnPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's max is the track duration, so progress and getPosition
                    // share one unit and both go through TimeFormatter.format.
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no meaningful title is
                    // shown yet.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; only drags by the user seek the player,
                // and only when it still holds this playlist, while the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isOwnPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no player, or one on another playlist, the controls are disabled and the
                // rows repainted so no row stays marked as current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            return;
        }
    }

    /**
     * Maps RINGTONE, NOTIFICATION and ALARM to display names; every other value, including a
     * permission request code such as 3, throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int stringId;

        switch (type) {
            case RINGTONE:
                stringId = R.string.ringtone;
                break;

            case NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (typePlaylist != null && typePlaylist.isValidIndex(position)) {
            AudioItem item = typePlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (cacheService != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    CacheItem cacheItem = cacheService.getItem(item.uri);
                    if (cacheItem.downloaded) {
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    // Pause and stop appear only for the current row of this playlist while the
                    // player holds it, and pause only while it plays.
                    if (audioService != null && typePlaylist.isSamePlaylist(audioService.getPlaylist()) && typePlaylist.isCurrentIndex(position)) {
                        if (audioService.isPlaying()) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewind is offered for every downloadable non-live item, current or not.
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The sound entries are added even when the row's item is null, as long as the
            // position is valid.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean needInfo = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio67590_activity_title);

        // Passing -1 (View.NO_ID) to setInflatedId leaves the id from the inflated layout in
        // place.
        ViewStub musicInclude = (ViewStub)findViewById(R.id.music_controls);
        if (musicInclude != null) {
            musicInclude.setLayoutResource(R.layout.music_controls);
            musicInclude.setInflatedId(-1);
            View musicControlsLayout = musicInclude.inflate();

            if (musicControlsLayout == null) {
                musicInclude.setVisibility(View.GONE);
            }
        }

        // All transport and indicator buttons share onClick, which tells them apart by view id.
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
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

        // The layout must contain R.id.recycler; the result is used without a null check here and
        // in many later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keys must match those written in onSaveInstanceState; missing strings come back as null
        // and missing booleans as false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch pending at save time marks needInfo, which below makes the playlist load use
            // a maximum age of 0.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                needInfo = true;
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

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play track, so recreation after rotation does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When no load is running, an expandable playlist starts one in the manager and waits for
        // its broadcast; a fixed playlist is built here and shown at once.
        if (!Audio67590_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67590_track_types, R.array.Audio67590_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A maximum age of 0 instead of 86400000 ms is passed when the info dialog was
                // open or a fetch was pending.
                startPlaylistLoad(needInfo || showingTrackInfo ? 0 : 86400000); // 1 day
            } else {
                // The same key, modes and playlistId are used by startPlaylistExpand, so both
                // routes produce playlists built the same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio67590/playlist_20";
                expander = expander.fromResources(this, R.array.Audio67590_track_files, R.array.Audio67590_track_titles, R.array.Audio67590_track_descriptions, R.array.Audio67590_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                typePlaylist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio67590_track_types, R.array.Audio67590_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio67590_PlaylistManager.isExpanding(this)) {
                startActionProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareActionMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startActionProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean done = false;

        switch (item.getItemId())
        {
            // The list position is saved before the playlist is expanded again.
            case R.id.refresh: {
                savePlaylistState();
                startPlaylistExpand();

                eventName();
                getString(R.string.Audio67590_activity_title);

                done = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item falls through to the base
                // class.
                if (typePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (typePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (typePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop : {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;
            }
            // Share text comes from the player's now-playing text plus the URI of a remote item,
            // else from this playlist's current item, else from the station name; for example
            // now-playing Song A on a remote item gives listening_to(Song A) followed by a space
            // and the item URI.
            case R.id.share: {
                String trackTitle = "";
                String text;

                if (audioService != null && audioService.hasTrack()) {
                    String result = audioService.getNowPlayingText();
                    if (result != null && result.length() > 0 && !result.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, result);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else if (typePlaylist != null && typePlaylist.getCurrentIndex() != -1) {
                    trackTitle = getListeningText(typePlaylist.getCurrentItem());
                }

                text = (trackTitle.length() != 0) ? trackTitle : getString(R.string.listening_to, StationNames.getName(this, selectedIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                done = true;
                break;
            }
        }

        return (done) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
        if (groupItem != null) {
            SubMenu shuffleMenu = groupItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem subItem;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        groupItem = menu.findItem(R.id.repeat_mode);
        if (groupItem != null) {
            SubMenu repeatMenu = groupItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                case ONE_TRACK:
                  repeatModeId = R.id.repeat_mode_single;
                  break;

                case ALL_TRACKS:
                  repeatModeId = R.id.repeat_mode_all;
                  break;

                case OFF:
                default:
                  repeatModeId = R.id.repeat_mode_off;
                  break;
                }
                MenuItem subItem = repeatMenu.findItem(repeatModeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both ways of closing the dialog clear the flag, so saved state does not
                        // reopen it.
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Cancelling stops the fetch and removes the dialog so the next showDialog builds it
            // again and onPrepareDialog starts a new fetch.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);

            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text;
                    View title;
                    View line;
                    View group;

                    // The title row always shows, with a fallback text; each of the five other
                    // rows shows its heading, divider and text only when its field is non-empty,
                    // otherwise all three are gone.
                    group = trackInfoView;
                    if (group != null) {
                        text = (TextView)group.findViewById(R.id.title_text);
                        if (text != null) {
                            text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        title = group.findViewById(R.id.artist_heading);
                        line = group.findViewById(R.id.artist_line);
                        text = (TextView)group.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (title != null) {
                                title.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (title != null) {
                                title.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        title = group.findViewById(R.id.album_heading);
                        line = group.findViewById(R.id.album_line);
                        text = (TextView)group.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (title != null) {
                                title.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (title != null) {
                                title.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        title = group.findViewById(R.id.year_heading);
                        line = group.findViewById(R.id.year_line);
                        text = (TextView)group.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (title != null) {
                                title.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (title != null) {
                                title.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        title = group.findViewById(R.id.shoutcast_heading);
                        line = group.findViewById(R.id.shoutcast_line);
                        text = (TextView)group.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (title != null) {
                                title.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (title != null) {
                                title.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        title = group.findViewById(R.id.description_heading);
                        line = group.findViewById(R.id.description_line);
                        text = (TextView)group.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (title != null) {
                                title.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                // Scrolling is posted so it runs after the dialog has laid out its
                                // content and the saved offset can be reached.
                                final ScrollView scrollView = (ScrollView)group.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (title != null) {
                                title.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams get server metadata unless the URL is the one recorded in
                // lastBadHtml, in which case only the title and description are shown.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        // Success goes through showTrackInfo; a failure only records the URL for
                        // the codes below.
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                                // Only -3 and -1 record the url; any other failure is asked again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    // One listener serves both the asset and the remote task.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(String title, String album, String artist, String year) {
                            // The progress dialog goes first; the result is used only if this
                            // fetch is still the active one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // A cancelled fetch leaves infoTask null and a newer request replaces
                            // pendingInfoItem, so either way a late result is dropped here.
                            if (infoTask != null && pendingInfoItem == item) {
                                infoTask = null;
                                pendingInfoItem = null;

                                trackInfoTitle = item.title;
                                // Absent tags are null, and the dialog treats null like empty.
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when it is set; for
                    // example folder tunes and uri a.mp3 open tunes/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            String path = item.uri;
                            String folder = (typePlaylist != null) ? typePlaylist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
                        }
                    } else {
                        // Remote and other non-asset items are read from their URI.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the fetch state at once, then builds the dialog text on the main thread; the empty
     * ShoutcastInfo is recognised by identity and shows only the title and description.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String crLf = System.getProperty("line.separator");
                        StringBuilder sb;

                        // A song title is placed two line separators below the item title; for
                        // example Radio X and Tune give Radio X, a blank line, then Tune.
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0)
                            ? item.title + crLf + crLf + shoutcastInfo.getSongTitle() : item.title;
                        sb = new StringBuilder();
                        // The statistics block has five lines: online or offline from status,
                        // current and unique listeners, peak, maximum and bitrate.
                        sb.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(crLf);
                        sb.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
                        sb.append(crLf);
                        sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
                        sb.append(crLf);
                        sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
                        sb.append(crLf);
                        sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL in lastBadHtml; for example with lastBadHtml u1, asking
     * about u1 gives false and no fetch starts.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * loadRepeatMode returns OFF rather than null when nothing is stored, so the playlist and
     * service fallbacks are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (typePlaylist != null) {
                repeat = typePlaylist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Applies the mode to the player and the playlist, redraws the indicator and stores the mode
     * name with a synchronous commit; the toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (typePlaylist != null) {
            typePlaylist.repeatMode = repeat;
        }

        applyRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Off shows the plain repeat icon in the inactive tint; one track shows the repeat-one icon
     * and all tracks the plain icon, both in the active tint.
     */
    private void applyRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (typePlaylist != null) {
                shuffle = typePlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Switching to shuffle reshuffles this playlist, and reshuffles the player's playlist only
     * when there is no own playlist or hasSameOrder reports a different order, so a shared
     * instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastString) {
        if (typePlaylist != null) {
            typePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                typePlaylist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = shuffle;
                if (shuffle == Playlist.ShuffleMode.SHUFFLE && (typePlaylist == null || !serviceList.hasSameOrder(typePlaylist))) {
                    serviceList.shuffle();
                }
            }
        }

        applyShuffleIcon(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Shuffle on only changes the tint and keeps the drawable already set; the other cases reset
     * the drawable to the shuffle icon.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * valueOf throws if the stored name is not a RepeatMode constant; with no stored value OFF is
     * returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }

        return repeat;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        return shuffle;
    }

    /**
     * With -1 the active color is the toolbar theme's text color, and without a toolbar theme the
     * previous shuffleColor stays; inactiveColor is the theme's secondary text color, or the
     * active color when there is no theme. Buttons and text get the active tint, both indicators
     * the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                shuffleColor = color;
            }
        } else {
            shuffleColor = color;
        }
        inactiveColor = shuffleColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), shuffleColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(shuffleColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(shuffleColor);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(shuffleColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId())
            {
                case R.id.prev: {
                    // isOwnPlaylistPlaying returns true only with a non-null audioService, so the
                    // calls below can use it.
                    if (isOwnPlaylistPlaying()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (typePlaylist != null) {
                            typePlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio67590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isOwnPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (typePlaylist != null) {
                            typePlaylist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio67590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(typePlaylist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist index 0 is sent.
                        int index = (typePlaylist != null) ? typePlaylist.getCurrentIndex() : 0;
                        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                        intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        eventName();
                        getString(R.string.Audio67590_activity_title);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Toggles between sequential and shuffle and shows which state is now on.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode;
                    String text;

                    mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        text = getString(R.string.audio_shuffle_is_on);
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        text = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(mode, text);
                    break;
                }
                // Cycles off to one track to all tracks and back to off.
                case R.id.indicator_repeat: {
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
                    break;
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio67590_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The bind intent carries the START action and player type 0.
            Intent bindIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.brirotec.touba.Audio67590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio67590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio67590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio67590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio67590.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio67590_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        // Cached views are dropped and found again on next use.
        trackTitleView = null;
        seekBar = null;

        stopActionProgress();
    }

    /** Restarts the pass that lines the cache entries up with the files and the player. */
    private void syncCache() {
        // cancel only asks the old task to stop; its loop checks isCancelled and its onPostExecute
        // skips the repaint.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the playlist and services through this reference on its background
        // thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, restores the scroll
     * position and resyncs the cache. A pending auto-play runs only when the player is stopped, or
     * paused on another playlist; for example autoPlayTrack 2 with this playlist paused plays
     * nothing, yet autoPlayTrack is still reset to -1.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, typePlaylist, R.layout.audio_list_row_audio67590);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(typePlaylist);
            }
        }

        restoreListPosition();
        syncCache();

        if (typePlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isTypePlaylist = typePlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTypePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isTypePlaylist = typePlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTypePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play it returns before autoPlayFirst is touched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The item comes from the adapter, so nothing plays before refreshList has created one; the
     * player gets this playlist and a play intent with the index, and a new bind starts if the
     * service is not bound yet.
     */
    private void playTrack(int index) {
        if (typePlaylist != null) {
            typePlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(typePlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                startService(intent);

                // The title view is looked up again on its next use.
                trackTitleView = null;
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        eventName();
        getString(R.string.Audio67590_activity_title);
    }

    /**
     * A named file, not tied to this activity class, that holds the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaylistState() {

        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is stored; when none is fully visible the method returns -1
        // and row 0 is stored instead.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        // getPreferences is private to this activity class and separate from the
        // "com.brirotec.touba.AudioActivity" file that holds the repeat and shuffle modes. List
        // position and current track are kept here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (typePlaylist != null) {
                    editor.putString("playerState", typePlaylist.playbackState.name());
                    editor.putInt("currentTrack", typePlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the row saved by savePlaylistState, row 0 when none is stored; the saved track
     * and state are not read here.
     */
    private void restoreListPosition() {

        int listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True whenever the player holds a playlist that isSamePlaylist matches, whether it is
     * playing, paused or stopped.
     */
    private boolean isOwnPlaylistPlaying() {
        return audioService != null && typePlaylist != null && typePlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API level 23 the system setting permission is checked; earlier levels are treated as
     * writable.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= 23 ) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * When no TelephonyManager is returned the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        boolean isMounted;
        String strState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(strState)) {
            isMounted = true;
        } else {
            isMounted = false;
        }

        return isMounted;
    }

    /**
     * Needs a bound cache service and a non-empty name; the name is resolved with getFilePath and
     * checked on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    // Moves the service's current position over to the given playlist before handing it to the service.
    private void syncServicePlaylist(Playlist playlist) {
        // When the player's playlist differs from the new one but is the same playlist, the
        // playing item is located in the new list, first through the player's own index and item,
        // then by item and then by URI; for example an item at index 4 of the old list found at 6
        // in the new list makes 6 current. A player holding an unrelated playlist is left
        // untouched.
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                if (!current.matches(typePlaylist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the player has a playlist, and the new
                // playlist is then handed over.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case perm_request_ringtone: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingItemIndex, RINGTONE);
                }
                break;
            }
            case perm_request_notification: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingItemIndex, NOTIFICATION);
                }
                break;
            }
            case perm_request_alarm: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setAsRingtone(pendingItemIndex, ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Carry a sound request across the permission dialog and the settings screen; -1 means none
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private final int perm_request_write_settings = 50;

    /**
     * Explains the need first; OK opens the system screen that grants setting permission to this
     * app, whose result returns to onActivityResult, while cancel or dismiss clears the pending
     * request.
     */
    private void requestWriteSettings(int type, int index) {
        String message;
        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancelListener;

        pendingRequestCode = type;
        pendingItemIndex = index;

        message = getString(R.string.write_settings_permission_request);
        listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brirotec.touba"));
                        startActivityForResult(intent, perm_request_write_settings);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Asks for storage permission when missing, showing a rationale dialog first when the system
     * asks for one; with permission already granted the request code is mapped to a sound type and
     * applied at once, for example perm_request_alarm 3 becomes ALARM 4.
     */
    private void requestWriteSettingsOrSetRingtone(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending request code is reused as the permission request
                                // code so onRequestPermissionsResult can map it back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Audio67590.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case perm_request_ringtone: {
                    setAsRingtone(index, RINGTONE);
                    break;
                }
                case perm_request_notification: {
                    setAsRingtone(index, NOTIFICATION);
                    break;
                }
                case perm_request_alarm: {
                    setAsRingtone(index, ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case perm_request_write_settings: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestWriteSettingsOrSetRingtone(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks the manager to read the saved playlist file, accepting it only within the given maximum
     * age in milliseconds; the answer arrives as a loaded or not-loaded broadcast.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent intent = new Intent("com.brirotec.touba.Audio67590.PlaylistManager.action.LOAD", null, this, Audio67590_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67590_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Gives the manager a freshly built playlist with the stored modes and id, then asks it to
     * expand the resource arrays into it and save the result, and shows the spinner until the
     * expanded or error broadcast.
     */
    private void startPlaylistExpand() {

        Intent intent = new Intent("com.brirotec.touba.Audio67590.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio67590_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio67590/playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio67590_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67590_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67590_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67590_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio67590_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67590_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startActionProgress();
    }

    /**
     * The playlist is handed over through the manager's static setter before the save intent is
     * sent.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.brirotec.touba.Audio67590.PlaylistManager.action.SAVE", null, this, Audio67590_PlaylistManager.class);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67590_playlist.json");
        Audio67590_PlaylistManager.setCurrentPlaylist(typePlaylist);

        startService(intent);
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces typePlaylist, a
     * missing one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.brirotec.touba.Audio67590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before typePlaylist is replaced: true when the player has no playlist
                // or holds the old one, so the new one should go to the player too.
                boolean syncPlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(typePlaylist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio67590_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    typePlaylist = loadedPlaylist;
                    // Stored modes override whatever the loaded playlist carried.
                    typePlaylist.repeatMode = repeat;
                    typePlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(typePlaylist);

                    refreshList();

                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved again right away.
                    savePlaylist();

                    if (syncPlayer) {
                        audioService.setPlaylist(typePlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if (audioService != null && isOwnPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brirotec.touba.Audio67590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expansion saves its result, so the next load can find it.
                startPlaylistExpand();
            } else if ("com.brirotec.touba.Audio67590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlayer = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(typePlaylist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio67590_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    typePlaylist = expandedPlaylist;
                    typePlaylist.repeatMode = repeat;
                    typePlaylist.shuffleMode = shuffle;
                    syncServicePlaylist(typePlaylist);

                    refreshList();

                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    if (syncPlayer) {
                        audioService.setPlaylist(typePlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopActionProgress();
            } else if ("com.brirotec.touba.Audio67590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirotec.touba.Audio67590.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error acts; other statuses are ignored, and an unknown
                    // status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopActionProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds title (artist, album, year), leaving out empty parts and the parentheses when all
     * three are empty, then appends the URI for remote items; for example title T, artist A and
     * year 1999 give T (A, 1999). Without a title the URI is used, or an empty string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String infoText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasInfo = false;
                if (artist != null && artist.length() > 0) {
                    hasInfo = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasInfo || hasAlbum || hasYear) {
                    infoText = infoText + " (";
                    if (hasInfo) {
                        infoText = infoText + artist;
                        if (hasAlbum) {
                            infoText = infoText + ", " + album;
                            if (hasYear) {
                                infoText = infoText + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                infoText = infoText + ", " + year;
                            }
                        }
                   } else {
                        if (hasAlbum) {
                            infoText = infoText + album;
                            if (hasYear) {
                                infoText = infoText + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                infoText = infoText + year;
                            }
                        }
                    }
                    infoText = infoText + ")";
                }
                if (item.isRemote()) {
                    if (infoText.length() > 0) {
                        infoText = infoText + " ";
                    }
                    infoText = infoText + item.uri;
                }
                text = infoText;
            } else {
                String stationUrl = item.uri;
                text = (stationUrl != null && stationUrl.length() > 0) ? item.uri : "";
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio67590.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int index = menuItem.getItemId();
        if (index != -1) {

            boolean handled = true;

            switch (menuItem.getGroupId())
            {
                // Showing the progress dialog starts the fetch in onPrepareDialog.
                case 6:
                    AudioItem item = (typePlaylist != null) ? typePlaylist.getItem(index) : null;
                    if (item != null) {
                        pendingInfoItem = item;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    handled = true;
                    break;

                // Without the system setting permission the settings screen is asked for first;
                // otherwise the storage permission step runs. A disabled entry still reports the
                // selection as handled.
                case 1:
                    if (!showRingtoneMenu) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettings(perm_request_ringtone, index);
                    } else {
                        requestWriteSettingsOrSetRingtone(perm_request_ringtone, index);
                    }
                    handled = true;
                    break;

                case 2:
                    if (!showNotificationMenu) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettings(perm_request_notification, index);
                    } else {
                        requestWriteSettingsOrSetRingtone(perm_request_notification, index);
                    }
                    handled = true;
                    break;

                case 3:
                    if (!showAlarmMenu) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        requestWriteSettings(perm_request_alarm, index);
                    } else {
                        requestWriteSettingsOrSetRingtone(perm_request_alarm, index);
                    }
                    handled = true;
                    break;

                case 4:
                    if (!showShareMenu) {
                        break;
                    }
                    Intent intent;

                    if (typePlaylist != null) {
                        AudioItem selectedItem = typePlaylist.getItem(index);
                        if (selectedItem != null) {
                            String trackTitle = getListeningText(selectedItem);
                            String text = (trackTitle.length() != 0) ? trackTitle : getString(R.string.listening_to, StationNames.getName(this, selectedIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    handled = true;
                    break;

                // Downloads the track and then plays it: a PendingIntent to the player carries the
                // index, playlist id, manager prefix, title and a nested PendingIntent that
                // reloads the saved playlist, and it goes to the bound cache service or, when
                // unbound, in a DOWNLOAD intent.
                case 11:
                    if (typePlaylist != null) {
                        AudioItem selectedItem = typePlaylist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                            int requestId = IdGenerator.next();
                            Playlist playlist = typePlaylist;
                            String selectedTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.brirotec.touba.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX", Audio67590_PlaylistManager.getPrefix());
                            if (selectedTitle != null && !selectedTitle.isEmpty()) {
                                playIntent.putExtra("com.brirotec.touba.extra.TITLE", selectedTitle);
                            }
                            Intent loadPlaylistIntent = Audio67590_PlaylistManager.createLoadIntent(this, "Audio67590_playlist.json");
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents that differ only in extras would otherwise be
                            // treated as the same one.
                            playIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                Intent downloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }

                                eventName();
                                getString(R.string.Audio67590_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    handled = true;
                    break;

                // Queues a download without playing, through the bound service or a DOWNLOAD
                // intent with autoplay false.
                case 12:

                    if (typePlaylist != null) {
                        AudioItem selectedItem = typePlaylist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent queueDownloadIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                queueDownloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                                queueDownloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                                startService(queueDownloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:

                    if (typePlaylist != null && cacheService != null) {
                        AudioItem selectedItem = typePlaylist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Play and play stream both go through playTrack; the player decides whether the
                // cached file or the stream is used.
                case 14:
                case 15:
                    playTrack(index);
                    eventName();
                    getString(R.string.Audio67590_activity_title);
                    handled = true;
                    break;

                // Pause and stop act only on the current row of this playlist while the player
                // holds it.
                case 16:

                    if (audioService != null && typePlaylist != null && typePlaylist.isSamePlaylist(audioService.getPlaylist()) && typePlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);

                        handled = true;
                    }
                    break;

                case 17:

                    if (audioService != null && typePlaylist != null && typePlaylist.isSamePlaylist(audioService.getPlaylist()) && typePlaylist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        handled = true;
                    }
                    break;

                // On the current row the player seeks to 0 and the stored progress is reset; on
                // other rows only the stored progress is reset, and rows are repainted when
                // anything changed.
                case 18:

                    if (audioService != null && typePlaylist != null) {
                        boolean notify = false;
                        if (typePlaylist.isSamePlaylist(audioService.getPlaylist()) && typePlaylist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(typePlaylist.getUri(index), 0);
                            }
                            notify = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(typePlaylist.getUri(index), 0);
                            notify = true;
                        }

                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Removes the downloaded copy through the bound service or a DELETE intent.
                case 19:

                    if (typePlaylist != null) {
                        AudioItem selectedItem = typePlaylist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return handled;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute.
         */
        Audio67590 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.typePlaylist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean ownPlaylist = activity.typePlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist an empty item is used, so no row counts as current.
                    AudioItem currentItem = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.typePlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.typePlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file is gone, or whose cache is
                                    // disabled, is marked not downloaded.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!ownPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other player state leaves its status alone.
                            if (ownPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.typePlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.typePlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.typePlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
