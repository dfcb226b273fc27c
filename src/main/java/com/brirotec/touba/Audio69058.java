/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, downloads
 * through a bound AudioCacheService, and playlist loading, expansion and saving through the
 * Audio69058_PlaylistManager service. onCreate builds the controls and either asks the manager to
 * load a saved playlist file or builds the list straight from resource arrays. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes each of those steps.
 * Commands go to the audio service as started intents, and its state broadcasts come back through
 * AudioServiceReceiver to drive the seek bar, time labels, title line and play/pause buttons. The
 * playlist field is shared with the service: when the service reports the same playlist, the
 * activity adopts the service's instance so both sides see one current index. Shuffle and repeat
 * modes are stored in shared preferences, and those stored values win over the playlist's own
 * fields whenever the preferences can be read.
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

import com.brirotec.touba.CacheItem.CacheState;
import com.brirotec.touba.Playlist.RepeatMode;
import com.brirotec.touba.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Player screen for one fixed playlist. It listens to clicks on its own control buttons and
 * receives row taps and context-menu requests from PlaylistAdapter, which gets this activity as
 * both listeners in refreshList.
 */
public class Audio69058 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Lowercases the activity type and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        // Hands the base activity the class names listed in the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio69058_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set the colors for the layout background and action bar
     *
     * @param layoutColor
     * @param actionBarColor
     */
    @Override
    protected final void applyColors(int layoutColor, int actionBarColor) {
        // A value of -1 means no layout color was given. The color is also stored in
        // controlsBackgroundColor; the controls holder can be missing when its stub did not
        // inflate, hence the null check.
        if (layoutColor != -1) {
            controlsBackgroundColor = layoutColor;
            LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // The action bar color goes through even when it is -1; applyColorTheme treats -1 as
        // "derive the colors from the toolbar theme".
        applyColorTheme(actionBarColor);
    }

    // Context menu actions
    final static int SET_AS_RINGTONE = 1;
    /**
     * Each of these values is passed as the group id of a context menu entry, while the item id
     * carries the track's position in the list; onContextItemSelected switches on the group to
     * pick the action. The three SET_AS_* values also serve as permission request codes in the
     * ringtone flow, which is how onRequestPermissionsResult knows which sound type was asked for.
     */
    final static int SET_AS_NOTIFICATION_SOUND = 2;
    final static int SET_AS_ALARM_SOUND = 3;
    final static int SHARE = 4;
    final static int SHOW_TRACK_INFO = 6;
    final static int ADD_TO_CACHE = 11;
    final static int SENT_TO_CACHE = 12;
    final static int REMOVE_FROM_CACHE = 13;
    final static int PLAY_NOW = 14;
    final static int PLAY_TRACK = 15;
    final static int PAUSE_TRACK = 16;
    final static int STOP_TRACK = 17;
    final static int RESTART_TRACK = 18;
    final static int DELETE_DOWNLOAD = 19;

    // Dialogs
    final static int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids belong to showDialog and onCreateDialog only, so sharing the numbers 2 and 3 with
     * menu group values causes no clash.
     */
    final static int PROGRESS_DIALOG = 3;

    // Request code of the write settings screen
    final static int SYSTEM_SETTINGS_REQUEST = 50;

    // Ringtone types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * getRingtoneTypeName accepts only these three values and throws IllegalArgumentException for
     * any other, so SetRingtoneReceiver depends on the service sending one of them back.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Inflated once in onCreateDialog for the track info dialog, filled by onPrepareDialog on
     * every show, and read by onSaveInstanceState to capture the dialog's scroll offset.
     */
    private View trackInfoView;
    /**
     * trackInfoScrollY through trackInfoDescription hold the text of the track info dialog. They
     * are filled by showTrackInfo or by the TrackInfoTask listener before showDialog runs, written
     * to the saved bundle and read back in onCreate, so a recreated dialog shows the same content.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. SHOW_TRACK_INFO sets it before showing the
     * progress dialog, onPrepareDialog starts the fetch from it, and it is saved as a parcelable
     * so the fetch starts again after the activity is recreated. Each completion path sets it back
     * to null.
     */
    AudioItem pendingItem;
    /**
     * Holds whichever fetch is running (asset, stream or Shoutcast metadata), so canceling the
     * progress dialog or destroying the activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * The last stream URL whose metadata request failed with code -1 or -3; hasNewHtml compares
     * against it. volatile makes a write from any thread visible to the next read on another.
     */
    volatile String lastBadHtml;

    // Playlist properties
    private Playlist playlist;
    /**
     * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, so broadcasts are only delivered between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one cache pass is tracked; syncCache cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Static, so every instance of this screen asks the same gate whether ads may show.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to keep the list scrolled to the same row
     * across visits.
     */
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cached view for the title line. playTrack and onStop set it back to null; refreshControls
     * then treats a null view as a signal to overwrite the title with the service's now-playing
     * text.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. Compared with the
     * no_track string to decide whether the title may be replaced, and saved across recreation.
     */
    private String statusText;

    /**
     * Stays -1 in this class; it is passed to StationNames.getName to build the share text when
     * nothing else is available.
     */
    int listIndexCache = -1;

    private int controlsBackgroundColor;
    /**
     * Created with the activity, so posted runnables run on the looper of the thread that built
     * the activity; fetch callbacks post through it before touching dialogs or fields shown on
     * screen.
     */
    private final Handler handler = new Handler();

    // Service properties
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind a second time while the first bind is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Runs each time the audio service binds. It first repaints the controls, then lines up the
     * local and service playlists, then starts any track that was asked to auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; later steps test audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called before any playlist check, so the controls match the service state even when
            // no playlist is loaded yet.
            refreshControls();

            // If the current playlist is paused, blink the elapsed time
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (marqueeAnimator != null) {
                    marqueeAnimator.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already plays this list, the local field switches to the
                    // service's instance so current index and shuffle order are shared.
                    // startPosition 0 and autoplay off keep the handover from starting playback by
                    // itself.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // local list is now the same list playing in the
                        // service, refresh adapter
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // no playlist loaded
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launching intent and is consumed once: it is reset
                // to -1 so a later rebind after onStop does not start the track again. Example:
                // launched with AutoPlayTrack 2, the first connection plays track 2 and clears
                // both flags.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Repainted here because getShuffleMode and getRepeatMode can fall back to the
            // service's values, which only exist once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value. With BIND_AUTO_CREATE the binding stays
            // registered, so the system calls onServiceConnected again if the service comes back.
            serviceBound = false;
        }
    };

    // File cache properties
    private AudioCacheService cacheService;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Runs when the cache service binds. It selects the shared cache file, prefetches this
     * screen's own cache file, then reconciles cache entries with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch("Audio69058_cache.dat");
            // Called only once cacheService is set, because CacheSyncTask skips all its work while
            // cacheService is null.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the binding so no cache data outlives the connection.
            cacheItemInfo = null;
        }
    };
    private boolean cacheBound;

    // Refresh button animation
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner must start once the refresh menu item exists.
     * onCreateOptionsMenu checks it, and the flag survives recreation through the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is set only when the playlist is built by
     * expansion, so a fixed resource list has no refresh action.
     */
    private boolean needRefreshAction;

    // Receiver properties
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Set ringtone options
    private boolean ringtoneAllowed = false;
    /**
     * As set here the three sound options are off and sharing is on. onCreateItemContextMenu
     * checks these flags before adding an entry, and onContextItemSelected checks them again
     * before acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    // Colors of the player controls (0xdfffffff is a translucent white)
    private int shuffleColor = 0xdfffffff;
    private int repeatColor = 0xdfffffff;

    // Permissions
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private static boolean firstRun = true;

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * between loading the saved file and building the list directly, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to play once both the list and the service are ready; refreshList
     * and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * If the refresh menu item already exists, its action view becomes the progress layout at
     * once. Otherwise the request is remembered in startProgressWhenReady and onCreateOptionsMenu
     * starts the spinner later. Example: expandPlaylist called from onCreate, before the menu
     * exists, leaves the flag true.
     */
    private void startRefreshAnimation() {
        boolean restartWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            restartWhenReady = false;
        }
        startProgressWhenReady = restartWhenReady;
    }

    /**
     * Also clears the pending flag, so a menu built later does not restart a spinner for work that
     * has finished.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Uses a fixed preference file name, so the shuffle and repeat modes stored here are read back
     * by every instance of this screen. List position uses getPreferences instead, which is a
     * separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the local playlist, then the service, then OFF. readRepeatMode
     * returns null only when the preferences cannot be opened, so in normal use the stored value
     * always wins.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same fallback order as getRepeatMode: stored preference, local playlist, service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultMode = RepeatMode.OFF.name();
            // A missing key yields OFF. RepeatMode.valueOf throws IllegalArgumentException if the
            // stored text is not the exact name of a constant.
            String userMode = prefs.getString("REPEAT_MODE", defaultMode);
            return RepeatMode.valueOf(userMode);
        }
        return null;
    }

    private ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A missing key yields SEQUENTIAL; valueOf throws if the stored text names no
            // constant.
            String userMode = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            return ShuffleMode.valueOf(userMode);
        }
        return null;
    }

    /**
     * Stops the pause blink and forces the time label visible; without this the label could stay
     * hidden on the blink's off phase after playback resumes.
     */
    private void showStatusText() {
        if ((marqueeAnimator != null) && (currentTimeView != null)) {
            marqueeAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share or now-playing line for one item and wraps it in the listening_to format
     * string. The details in parentheses come from whichever of artist, album and year are
     * non-empty. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
     * with album "B" and year "2001" but no artist it gives "Song (B, 2001)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";

        if (audioItem != null) {
            String titleString = audioItem.title;
            if ((titleString != null) && (titleString.length() > 0)) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = (trackArtist != null)
                        && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null)
                        && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null)
                        && (trackYear.length() > 0);

                // Title (artist, album, year)
                if (hasArtist || hasAlbum || hasYear) {
                    // Only the year present gives "Song (1999)"; with none of the three the title
                    // stays bare and no parentheses are added.
                    String details = titleString + " (";
                    if (hasArtist) {
                        details += trackArtist;
                        if (hasAlbum) {
                            details += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += trackYear;
                        }
                    } else {
                        details += trackAlbum;
                        if (hasYear) {
                            details += ", " + trackYear;
                        }
                    }
                    titleString = details + ")";
                }

                // Remote items get their URI appended after a space, for example "Song (A)"
                // followed by a space and the URI; local items show only the title.
                if (audioItem.isRemote()) {
                    trackTitle = ((titleString.length() > 0) ? titleString + " " : titleString)
                            + audioItem.uri;
                } else {
                    trackTitle = titleString;
                }
            } else {
                // With no title the URI alone is used, and when the URI is empty too the format
                // string gets an empty argument.
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the age limit.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxStaleMillisecs) {
        Intent intent = new Intent(
                "com.brirotec.touba.Audio69058.PlaylistManager.action.LOAD", null, this,
                Audio69058_PlaylistManager.class);

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio69058_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxStaleMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info fields and shows the info dialog. metadataTask and pendingItem are
     * cleared at once so the progress dialog's cancel listener does nothing and
     * onSaveInstanceState no longer saves a pending fetch. The dialog work is posted through the
     * handler because callers include fetch callbacks.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String itemInfo;

                    // The identity check treats the shared empty() instance as "no stream data",
                    // which shows only the item's own title.
                    if ((shoutcastInfo != null)
                            && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title goes under the title after a blank line,
                        // for example "Title", empty line, "Song".
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title
                                + lineSeparator
                                + lineSeparator
                                + shoutcastInfo.getSongTitle()
                                : item.title;
                        // A non-zero status selects the online text, zero the offline text.
                        itemInfo = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        // Current and unique listeners, peak, maximum and bitrate each get their
                        // own line after the status.
                        itemInfo += lineSeparator
                                + getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners);
                        itemInfo += lineSeparator
                                + getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);
                        itemInfo += lineSeparator
                                + getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);
                        itemInfo += lineSeparator
                                + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        // Without stream data the Shoutcast section text is empty, which makes
                        // onPrepareDialog hide that section.
                        trackInfoTitle = item.title;
                        itemInfo = "";
                    }
                    trackInfoShoutcast = itemInfo;

                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // their sections and no values from an earlier track remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates the dialog on first use via onCreateDialog and calls
                    // onPrepareDialog before every show, which is where these fields reach the
                    // views.
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Repaints every control from the service state. The seek bar is looked up on each call
     * because onStop sets the cached field to null.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Either no service or the service holds another list: controls are reset to an idle
            // "0:00 / 0:00" state with the no-track title, and the list is repainted so the
            // playing-row marking disappears.
            if ((audioService == null) || !isPlayingCurrentPlaylist()) {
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
            } else {
                seekBar.setEnabled(true);

                // hasTrack gates the position and duration reads; without a track the bar is only
                // zeroed.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The title is replaced only when the view was dropped, no text was ever set,
                    // or it shows the no-track text. This keeps an error message or a broadcast
                    // title from being overwritten by a periodic refresh.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means the service has none to report; the bar goes to 0 and
                    // the label to "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    duration = audioService.getDuration();
                    // A duration of -1 likewise shows "0:00".
                    timeString = (duration != -1) ? TimeFormatter
                            .format(duration) : "0:00";
                    setTotalTimeText(timeString);

                    // Starts the one-second progress loop only while playing; progressUpdater
                    // posts itself again each second for as long as isPlaying stays true.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. fromUser filters out the
                // setProgress calls made by this class; a drag seeks only when the service plays
                // this list, but the time label follows the drag either way.
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {

                                if (fromUser && (audioService != null)) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String timeString = TimeFormatter.format(
                                            progress);
                                    setCurrentTimeText(timeString);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Play or pause is shown according to the service; updatePlayPauseButtons also
                // requires that this list is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist object is handed over through the
     * manager's static current-playlist slot before the service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.brirotec.touba.Audio69058.PlaylistManager.action.SAVE", null, this,
                Audio69058_PlaylistManager.class);
        serviceIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio69058_playlist.json");
        Audio69058_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // Blinks the elapsed time while playback is paused
    private BlinkTimer marqueeAnimator = new BlinkTimer(new Runnable() {
        // Each tick of the BlinkTimer flips the time label between visible and invisible;
        // progressVisible holds the phase for the next tick. Started when playback pauses and
        // stopped by showStatusText.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Polls the service every 1000 ms and writes the position to the bar and label. It stops
     * posting itself once the service is no longer playing, so refreshControls or a Playing
     * broadcast must start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    String timeString;

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Phase of the pause blink; toggled on each tick of marqueeAnimator.
     */
    private boolean progressVisible = false;

    /**
     * The label is looked up lazily and cached; the null check covers layouts without the view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor to the track, takes the item from the adapter, hands the playlist to
     * the service and sends a play intent with the index. If the adapter returns no item or the
     * service is not bound, only the cursor moves. Example: tapping row 4 with a bound service
     * plays index 4 and refreshes the controls right away.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem trackToPlay = adapter != null ? adapter
                .getItem(trackIndex) : null;

        if (trackToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Dropping the cached title view makes the next refreshControls write the new
                // track's now-playing text.
                trackTitleView = null;

                // Before the first connection the same intent also binds the service, and
                // onServiceConnected refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;

                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * True for any non-null URL that is not the last one recorded as failing. Example: after a -1
     * error for a stream, lastBadHtml holds its URL, and the next info request for it skips the
     * fetch and shows the plain details.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the local playlist, shuffling it when switching to SHUFFLE, then to the
     * service's playlist. Finally it repaints the indicator, stores the mode and optionally shows
     * a toast.
     */
    private void setShuffleMode(ShuffleMode newShuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService
                .getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local one, or
                // when there is no local playlist to compare with.
                boolean shuffleAlreadyDone = (playlist != null) ? !servicePlaylist
                        .hasSameOrder(playlist) : true;

                if (shuffleAlreadyDone) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newShuffleMode);

        SharedPreferences userPrefs = getPrefs();
        if (userPrefs != null) {
            SharedPreferences.Editor editor = userPrefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value as soon as
                // this returns.
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the on-screen button passes a message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same sequence as setShuffleMode: service, local playlist, indicator, stored preference,
     * optional toast. The service is told first so it uses the new mode for the next track change.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences userPrefs = getPrefs();
        if (userPrefs != null) {
            SharedPreferences.Editor editor = userPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffle on is shown in the full control color and shuffle off in the blended color; the icon
     * itself does not change between the two.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the blended color, ONE_TRACK the repeat-one icon in the full
     * color, ALL_TRACKS the repeat icon in the full color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which switches on the button id; the cancel listener covers
     * dismissing with back or an outside tap, so each way out reaches one of the two.
     */
    private void showConfirmDialog(final String messageText,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. A service playing another list counts as not
     * playing, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Empty or null text shows nothing. The Toast is created once with empty text and then reused.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Sets the full control color (shuffleColor) and a blended color (repeatColor) and paints the
     * controls with them. Example: with -1 and a toolbar theme, shuffleColor becomes the contrast
     * color of the theme color and repeatColor the blend of the theme color with it. With -1 and
     * no theme, both keep the default translucent white.
     */
    private void applyColorTheme(int actionBarColor) {
        // Set default colors or calculate based on user's theme choice

        if (actionBarColor == -1) {
            // Use the colors of the toolbar theme, if there is one
            int themeResource = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (themeResource != 0) {
                int themeColor = ThemeUtils.getThemeColor(this, themeResource);
                actionBarColor = ThemeUtils.getContrastColor(themeColor);
                shuffleColor = actionBarColor;
            }
        } else {
            shuffleColor = actionBarColor;
        }

        // Set the default color the same as the shuffle color. Then if there
        // is a toolbar theme, calculate the contrast color based on that theme
        repeatColor = shuffleColor;
        int themeResource = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        if (themeResource != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, themeResource);

            repeatColor = ThemeUtils.blendColor(themeColor, shuffleColor);
        }

        // Play, pause, prev, next, title and both time labels take the full color; the shuffle and
        // repeat indicators take the blended color.
        ImageView playImageIndicator = (ImageView) findViewById(R.id.play);
        if (playImageIndicator != null) {
            playImageIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseImageIndicator != null) {
            pauseImageIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(shuffleColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(shuffleColor);
        }
        ImageView prevImageIndicator = (ImageView) findViewById(R.id.prev);
        if (prevImageIndicator != null) {
            prevImageIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageIndicator = (ImageView) findViewById(R.id.next);
        if (nextImageIndicator != null) {
            nextImageIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageIndicator != null) {
            shuffleImageIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageIndicator != null) {
            repeatImageIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(shuffleColor);
        }
    }

    /**
     * Negative positions are ignored; RecyclerView reports -1 (NO_POSITION) for a row that is no
     * longer bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getString(R.string.Audio69058_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static gate with the "none" key.
        return adGate.isAllowed(this, "none");
    }

    /**
     * Dispatches the on-screen controls. Play, pause and stop become service intents; prev and
     * next either command the service or only move the local cursor; shuffle toggles; repeat
     * cycles through three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts from its current index,
                    // or 0 without a playlist; PLAYER_TYPE is always 0 here.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio69058_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev goes to the service. Otherwise only the
                // local cursor steps back and the list is repainted so the marked row moves;
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(
                            audioService.getPrevAction(), null,
                            this, audioService.getClass());

                    startService(previousIntent);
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
                // Same split as prev: the service advances when it plays this list, otherwise the
                // local cursor advances with a MANUAL reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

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
                // Any mode other than SEQUENTIAL counts as on, so the toggle always returns to
                // SEQUENTIAL from it.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses its action as group and the row
     * position as item id. Playback and cache entries appear only for downloadable, non-live items
     * while the cache service is bound; sound and share entries follow for any valid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(SHOW_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if ((cacheService != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // The entries depend on the cache entry: a downloaded copy can be played or
                    // deleted, a queued or downloading copy can be streamed or canceled, and
                    // anything else can be streamed, downloaded and played, or only downloaded.
                    CacheItem cacheItem = cacheService.getItem(audioItem.uri);
                    if (cacheItem.downloaded) {
                        menu.add(PLAY_NOW, position, 0, R.string.audio_context_menu_play);
                        menu.add(DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
                    } else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(PLAY_TRACK, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(PLAY_TRACK, position, 0, R.string.audio_context_menu_play_stream);
                        menu.add(ADD_TO_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(SENT_TO_CACHE, position, 0, R.string.audio_context_menu_download);
                    }
                    // Pause and stop are offered only for the current track of the list the
                    // service holds; pause also requires that it is playing.
                    if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService.isPlaying()) {
                            menu.add(PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                        }
                        menu.add(STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(RESTART_TRACK, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Rows with no item still get the generic header and the sound and share entries
                // below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs the flag and telephony; notification, alarm and share need only their
            // flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(SET_AS_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SET_AS_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SET_AS_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. Unknown groups and the
     * header id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean selectionHandled = true;

        if (trackIndex == -1) {
            // -1 is the header
            selectionHandled = super.onContextItemSelected(item);
        } else {
            AudioItem audioItem;

            // Download-and-play: builds the play intent the cache service fires when the download
            // finishes.
            switch (item.getGroupId()) {
                case ADD_TO_CACHE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Download the track, then start playing it
                            // through the pending play intent
                            int successId = IdGenerator.next();
                            // A fresh request code from IdGenerator keeps the PendingIntent
                            // separate. PendingIntent.getService with flags 0 returns an existing
                            // one when the request code and intent match, and extras do not count
                            // in that match, so reusing a code would deliver the first track's
                            // extras.
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent carries everything needed to restart with this list:
                            // track index, playlist id, manager prefix, optional title, and a
                            // PendingIntent that reloads the playlist file.
                            final Intent playIntent = new Intent(
                                    "com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class)
                                    .putExtra("com.brirotec.touba.extra.TRACK_INDEX",
                                            trackIndex)
                                    .putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.brirotec.touba.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent
                                    .putExtra(
                                            "com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio69058_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.brirotec.touba.extra.TITLE",
                                        title);
                            }

                            Intent loadIntent = Audio69058_PlaylistManager
                                    .createLoadIntent(this, "Audio69058_playlist.json");
                            playIntent.putExtra(
                                    "com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));

                            PendingIntent onSuccessIntent = PendingIntent
                                    .getService(this, successId, playIntent, 0);

                            // With the cache bound the download is requested directly; otherwise
                            // the cache service is started with the same URI and autoplay intent.
                            if (onSuccessIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri,
                                            false, true, onSuccessIntent);
                                } else {
                                    // Start the cache service to download and
                                    // then play the track
                                    Intent downloadIntent = new Intent(
                                            "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class)
                                            .putExtra("com.brirotec.touba.extra.FROM_URI",
                                                    audioItem.uri)
                                            .putExtra(
                                                    "com.brirotec.touba.extra.AUTOPLAY",
                                                    true)
                                            .putExtra(
                                                    "com.brirotec.touba.extra.AUTOPLAY_INTENT",
                                                    onSuccessIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getString(R.string.Audio69058_activity_title);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case SENT_TO_CACHE:
                    // Download without playing: the same two routes, with AUTOPLAY false and no
                    // success intent.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent fileCacheIntent = new Intent(
                                        "com.brirotec.touba.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class)
                                        .putExtra("com.brirotec.touba.extra.FROM_URI",
                                                audioItem.uri)
                                        .putExtra(
                                                "com.brirotec.touba.extra.AUTOPLAY",
                                                false);
                                startService(fileCacheIntent);
                            } else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case REMOVE_FROM_CACHE:
                    // Canceling needs the bound cache service; without it the selection does
                    // nothing.
                    if ((playlist != null) && (cacheService != null)) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case SET_AS_RINGTONE:
                    // Sound types run a two-step permission flow: first the system-settings write
                    // permission, then the storage permission in setRingtoneWithPermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_AS_RINGTONE,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_AS_RINGTONE,
                                    trackIndex);
                        }
                    }
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                    SET_AS_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    SET_AS_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;

                case SET_AS_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_AS_ALARM_SOUND,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    SET_AS_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case SHARE:
                    // Share text comes from the item; if it is empty, the station name lookup
                    // gives a fallback. No share sheet opens when the list or item is missing; a
                    // toast explains why instead.
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItemToShare = playlist
                                    .getItem(trackIndex);
                            if (audioItemToShare != null) {
                                String trackTitle = buildNowPlayingText(audioItemToShare);

                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(
                                            R.string.listening_to,
                                            StationNames.getName(this, listIndexCache));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case SHOW_TRACK_INFO:
                    // Only records the item and shows the progress dialog; onPrepareDialog starts
                    // the actual fetch.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                case PLAY_NOW:
                // Both play entries take the same path; whether the stream or the downloaded copy
                // is used is up to the service.
                case PLAY_TRACK: {
                    playTrack(trackIndex);

                    getEventName();
                    getString(R.string.Audio69058_activity_title);
                    break;
                }
                case PAUSE_TRACK: {
                    // The checks repeat the ones used when the menu was built, so a selection made
                    // after playback moved to another track or list does nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;
                }
                case STOP_TRACK: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService
                            .getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService
                                .getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case RESTART_TRACK: {
                    // Rewind the track to its beginning
                    boolean itemSkipped = false;

                    // For the current track of the playing list the service seeks to 0 and the
                    // stored progress is reset. For any other track only the stored progress is
                    // reset, which needs the cache service. The list repaints only when something
                    // changed.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist
                                        .getUri(trackIndex), 0);
                            }
                            itemSkipped = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist
                                    .getUri(trackIndex), 0);
                            itemSkipped = true;
                        }
                        if (itemSkipped) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_DOWNLOAD: {
                    // Deletion goes to the bound cache service, or starts the service with a
                    // DELETE intent for the URI.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.brirotec.touba.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class)
                                        .putExtra(
                                                "com.brirotec.touba.extra.FROM_URI",
                                                audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    selectionHandled = super.onContextItemSelected(item);
                    break;
            }
        }
        return selectionHandled;
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // cancel(true) also interrupts the old worker, and CacheSyncTask checks isCancelled on
        // every item, so an old pass stops early instead of racing the new one.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void restoreListPosition() {
        // getPreferences uses this activity's own preference file; a missing entry scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int trackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, meaning no row is fully visible, becomes
            // 0. Playback state and current index are saved in the same commit.
            int trackIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            if (trackIndex == -1) {
                trackIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or shared storage fails this test.
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int type) {
        int resourceId;

        switch (type) {
            case TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream,
     * telephony when the type is a ringtone. Then it starts SetRingtoneService with the item,
     * folder and type. Success or failure comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int ringtoneTrack, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(ringtoneTrack) ? playlist
                        .getItem(ringtoneTrack) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && (ringtoneType == TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);

                        serviceIntent.putExtra(
                                "com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent
                                .putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        serviceIntent.putExtra(
                                "com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so only newer
        // releases need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second step of setting a sound. The settings write permission was checked before this call;
     * here the storage permission is checked. soundRequest is a SET_AS_* value and doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound type was asked
     * for.
     */
    private void setRingtoneWithPermission(int soundRequest, int ringtoneTrack) {
        // The pending pair is stored before anything else, because the rationale dialog callback
        // and onRequestPermissionsResult both read it.
        pendingPermissionType = soundRequest;
        pendingPermissionIndex = ringtoneTrack;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request starts only after the user
            // confirms; declining or canceling clears the pending pair.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is the same value as soundRequest
                                        // here and becomes the request code.
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio69058.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                soundRequest);
            }
        } else {
            // The permission is already held, so the mapping from menu group to ringtone type
            // happens right away. An unknown soundRequest does nothing and still clears the pending
            // pair.
            switch (soundRequest) {
                case SET_AS_ALARM_SOUND:
                    setRingtone(ringtoneTrack, TYPE_ALARM);
                    break;
                case SET_AS_NOTIFICATION_SOUND:
                    setRingtone(ringtoneTrack, TYPE_NOTIFICATION);
                    break;
                case SET_AS_RINGTONE:
                    setRingtone(ringtoneTrack, TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Stores the pending pair and asks the user to open the system write-settings screen for this
     * package. The result comes back in onActivityResult under SYSTEM_SETTINGS_REQUEST, which
     * continues the flow from the stored pair.
     */
    private void requestWriteSettingsPermission(int soundRequest, int position) {
        pendingPermissionType = soundRequest;
        pendingPermissionIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The data URI names this package, so the system opens its entry
                                // directly.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.brirotec.touba"));
                                startActivityForResult(intent,
                                        SYSTEM_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SYSTEM_SETTINGS_REQUEST:
                // The settings screen reports no grant, so permission is checked again. On success
                // the flow continues to the storage step with the remembered pair; otherwise it is
                // dropped.
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1)
                            && (pendingPermissionIndex != -1)) {
                        setRingtoneWithPermission(pendingPermissionType,
                                pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int trackIndex;

        // requestCode equals the SET_AS_* group passed as soundRequest; an empty grantResults means
        // the request was interrupted. The index has to be read before the pending pair is reset
        // below.
        switch (requestCode) {
            // Each grant maps the request code to the ringtone type; a denial does nothing further
            // for that request.
            case SET_AS_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = pendingPermissionIndex;
                    setRingtone(trackIndex, TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = pendingPermissionIndex;
                    setRingtone(trackIndex, TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trackIndex = pendingPermissionIndex;
                    setRingtone(trackIndex, TYPE_ALARM);
                }
                break;

            default:
                // All other result codes.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // The pending pair is cleared for every result, including codes passed to the base class.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null)
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True when the service holds this screen's playlist, whether it is playing, paused or
     * stopped; callers that care about the state check it separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void expandPlaylist() {
        // Expanding an external resource into a playlist
        final Intent intent = new Intent(
                "com.brirotec.touba.Audio69058.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio69058_PlaylistManager.class);
        // The expander gets this screen's key, the current modes and the class name as playlist
        // id, and the manager's static slot receives the built playlist. The manager then fills it
        // from the four resource arrays and saves it to the file. The spinner stops on
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);

        expander.key = "Audio69058/playlist_51";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio69058_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio69058_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio69058_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio69058_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio69058_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME",
                "Audio69058_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and starts a cache pass before considering autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio69058));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();

        // Start a requested track once the list and the service are ready
        if ((playlist != null) && (audioService != null)) {
            // && binds tighter than ||, so the track starts when the service is stopped, or when
            // it is paused on another list. Example: autoPlayTrack 3 with the service paused on
            // this list leaves the paused session alone, yet the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending first-track request there is nothing left to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Hands the new playlist to the audio service, keeping the service's
    // current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.sync() runs before the comparisons. If the service holds a different list the
        // method returns and the service keeps its own list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at that index is the
                    // service's current item. Otherwise the item is found in the new list by
                    // identity, then by URI. Example: the service plays item X at index 2 and the
                    // new list has X at 5, so the new list's current index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if ((currentIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        // Reloads the content ad into the same container that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the controls, restores saved state, reads the autoplay request and then picks how the
     * playlist is obtained. Loaded or expanded lists arrive later by broadcast, while resource
     * lists are built here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio69058_activity_title);

        ViewStub controlsHolder = (ViewStub) findViewById(R.id.music_controls);
        if (controlsHolder != null) {
            controlsHolder.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id it has in its own layout file.
            controlsHolder.setInflatedId(View.NO_ID);
            View controlsView = controlsHolder.inflate();

            if (controlsView == null) {
                // The controls could not be inflated, hide the stub
                controlsHolder.setVisibility(View.GONE);
            }
        }
        // The buttons are found only after the stub has inflated, because they live in the
        // inflated controls.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag also becomes true when a fetch was pending, and it is used below to pick
        // the playlist age limit; the field keeps only the saved dialog state.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The autoplay request is read only on a fresh launch, so recreating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading this playlist, the result will come by broadcast and
        // only the flags and spinner are set here.
        if (!Audio69058_PlaylistManager.isLoading(this)) {
            // Determine whether this playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio69058_track_types,
                    R.array.Audio69058_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The cached playlist is only okay if it was saved within 24
                // hours
                long maxStaleMillisecs = showingTrackInfo ? 0
                        : 24 * 60 * 60 * 1000;

                // The limit is 0 while track info is showing, otherwise 24 * 60 * 60 * 1000 =
                // 86,400,000 ms; the product fits in an int before it widens to long.
                loadPlaylist(maxStaleMillisecs);
            } else {
                // Lists that need no expansion are built on the spot from the resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);

                expander.key = "Audio69058/playlist_51";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio69058_track_files,
                        R.array.Audio69058_track_titles,
                        R.array.Audio69058_track_descriptions,
                        R.array.Audio69058_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // The flags come from the saved bundle after recreation, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist
                        .isExpandable(
                                this,
                                R.array.Audio69058_track_types,
                                R.array.Audio69058_track_files);
            }

            // The PlaylistManager service is still expanding this list in the
            // background, so show the progress animation
            if (Audio69058_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The progress dialog
     * is removed after every fetch, so each request creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag so the saved state no longer
                                // records the dialog as open.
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

            case PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;

                progress.setMessage(getString(R.string.getting_track_info));

                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a fetch is running: the task is stopped, the
                        // pending item dropped and the dialog removed so the next request builds a
                        // fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs before each show. For track info it fills each section and hides the heading, divider
     * and text of every section whose text is empty. For progress it starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackTextView;

                trackTextView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (trackTextView != null) {
                    // An empty or null title falls back to the track_has_no_title text.
                    String titleString = ((trackInfoTitle != null) && (trackInfoTitle
                            .length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    trackTextView.setText(titleString);
                }

                View artistHeadingView;
                View artistDividerView;
                TextView artistTextView;

                artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                // Heading, divider and text of a section are always shown or hidden together, so
                // no empty heading appears.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView;
                View albumDividerView;
                TextView albumTextView;

                albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                albumDividerView = trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumDividerView != null) {
                        albumDividerView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumDividerView != null) {
                        albumDividerView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView;
                View yearDividerView;
                TextView yearTextView;

                yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                yearDividerView = trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearDividerView != null) {
                        yearDividerView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearDividerView != null) {
                        yearDividerView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView;
                View shoutcastDividerView;
                TextView shoutcastTextView;

                shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                shoutcastDividerView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                // Only showTrackInfo sets this text, for live streams with metadata; the file path
                // sets it to an empty string, which hides the section.
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDividerView != null) {
                        shoutcastDividerView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastDividerView != null) {
                        shoutcastDividerView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView;
                View descriptionDividerView;
                TextView descriptionTextView;

                descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                descriptionDividerView = trackInfoView
                        .findViewById(R.id.description_line);
                descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDividerView != null) {
                        descriptionDividerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        // ScrollView.scrollTo limits the offset to the content height, which is
                        // known only after layout, so the restore is posted to run later.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionDividerView != null) {
                        descriptionDividerView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Captured in a final local so the callbacks below keep the item even after the field
            // is cleared.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams fetch stream metadata unless their URL last failed; a known-bad URL
                // shows the dialog right away with no stream data.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(
                                new MetadataFetchTask.Listener() {
                                    @Override
                                    public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                        showTrackInfo(item, shoutcastInfo);
                                    }

                                    @Override
                                    public void onError(String url, int errorCode) {
                                        // Only codes -3 and -1 remember the stream; other
                                        // failures are asked again.
                                        if ((errorCode == -3) || (errorCode == -1)) {
                                            lastBadHtml = url;
                                        }
                                    }
                                });
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    // Results for files are posted to the main thread. A non-empty fetched title
                    // wins over the playlist title, and the Shoutcast section is emptied.
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album,
                                                 final String artist, final String year) {
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);

                                        trackInfoTitle = ((title != null) && (title.length() > 0))
                                                ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder when it is set. Example:
                    // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        metadataTask = assetTask;

                        try {
                            String filePath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if ((audioFolder != null)
                                    && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }
                            assetTask
                                    .execute(new AssetFileDescriptor[]{getAssets()
                                            .openFd(filePath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // basic details and no stream data.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is neither a live stream nor an asset is read through its
                        // URI.
                        StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, as when the dialog is restored without a fetch, it is
                // dismissed. The removal is posted so it runs after the current show finishes.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change follows.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expanded playlists check the manager's status: an EXPANDED status runs the
        // expansion again, and a SAVED status reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();

            // Check what happened to the playlist while the screen was away
            PlaylistStatus playlistStatus = Audio69058_PlaylistManager
                    .readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Binds the audio and cache services and registers the three receivers, each guarded so a
        // second onStart without onStop does not register twice; refreshControls then repaints
        // from whatever is bound.
        super.onStart();

        // Read the user's cache mode preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Start tracking the audio service
        if (!serviceBound && !bindRequested) {
            // Marked before binding so the flag blocks another bind until onStop clears it.
            bindRequested = true;

            Intent bindIntent = new Intent("com.brirotec.touba.audio.action.START", null,
                    this, AudioService.class);

            // PLAYER_TYPE is fixed at 0, as in the play intents.
            bindIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

            // The player connection will update the control interface if the
            // player has already started
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache connection starts the cache pass once it binds.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track change and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.brirotec.touba.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Sound-set success and failure broadcasts come from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter(
                    "com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Load, load failure, save, expand and error results of the playlist manager go to
            // PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }
        refreshControls();
    }

    @Override
    public void onStop() {
        // Saves the playlist first, while this screen still owns it, unless the manager is already
        // saving. Then it cancels the cache pass, unbinds both services, unregisters the
        // receivers, drops the cached views so onStart finds them again, and stops the spinner.
        super.onStop();

        if (playlistExpandable
                && !Audio69058_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            // bindRequested is cleared only together with serviceBound, which lets the next
            // onStart bind again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the action bar with the share icon; when sharing is not allowed the
        // item is removed.
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem
                        .setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Now that the refresh item exists, a spinner asked for earlier starts here. Without a
        // refresh action the item is removed and the field cleared so the spinner calls do
        // nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh
            );

            if (startProgressWhenReady == true) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh
            );
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Ticks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens; any shuffle mode other than SEQUENTIAL ticks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int selectedId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem selectionItem = subMenu.findItem(selectedId);
                if (selectionItem != null) {
                    selectionItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode tick the off entry.
                int selectedId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case OFF:

                        break;
                    default:
                        break;
                }
                MenuItem selectionItem = subMenu.findItem(selectedId);

                if (selectionItem != null) {
                    selectionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled = true;

        // Repeat entries need a playlist and otherwise fall through to the base class. Shuffle
        // entries always apply the mode and then let the base class see the item as well.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF,
                            null);
                } else {
                    selectionHandled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                selectionHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                selectionHandled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    selectionHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    selectionHandled = false;
                }
                break;

            case R.id.refresh
                    :
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio69058_activity_title);
                break;

            case R.id.share:
                String shareText = "";

                // A playing service gives its now-playing text, plus the URI for remote items.
                // Otherwise the local current item is used, and the station name is the last
                // fallback.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist
                            .getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, listIndexCache));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                selectionHandled = false;
                break;
        }
        // The base class sees only selections not handled here.
        return selectionHandled || super.onOptionsItemSelected(item);
    }

    /**
     * rotation is read in onCreate; autoPlayTrack holds -1 when no track was asked for at launch.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    // Brings the cache state of the playlist items in line with the files on
    // the device and the state of the player
    final class CacheSyncTask
            extends
            AsyncTask {
        /**
         * Set by syncCache before execute. doInBackground reads the activity's playlist and both
         * services through it.
         */
        Audio69058 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every item and makes its cache entry agree with the files on disk and the player,
         * and returns TRUE when any entry changed. Each iteration checks isCancelled so a newer
         * pass or onStop ends this one early.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean repaintList = false;

            if ((activity.playlist != null)
                    && (activity.cacheService != null)) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean hasCurrentPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService
                                    .getPlaylist());
                    // When the service plays another list, currentItem is the empty item, and
                    // every use of isCurrent below is also gated by hasCurrentPlaylist.
                    AudioItem currentItem = hasCurrentPlaylist ? activity.audioService
                            .getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fileUrl = audioItem.uri;
                            boolean isCurrent = audioItem
                                    .isSameAs(currentItem);

                            if (activity.cacheService.hasCacheEntry(fileUrl)) {
                                CacheItem cachedItem = activity.cacheService
                                        .getItem(fileUrl);

                                // An entry marked downloaded whose file is gone loses the mark.
                                // With caching disabled isSaved stays false, so every downloaded
                                // entry loses it.
                                if (cachedItem.downloaded) {
                                    boolean isSaved = false;
                                    if (keepCached && activity.cacheService != null) {
                                        String filePath = cachedItem.fileName;
                                        if ((filePath != null)
                                                && (filePath.length() > 0)) {
                                            filePath = activity.cacheService
                                                    .getFilePath(filePath);
                                            File cacheFile = new File(filePath);
                                            isSaved = cacheFile.exists();
                                        }
                                    }
                                    if (!isSaved) {
                                        activity.cacheService
                                                .setDownloaded(fileUrl, false);
                                        repaintList = true;
                                    }
                                } else if (cachedItem.state == CacheState.DOWNLOADED) {
                                    boolean isSaved = false;

                                    if (keepCached && (activity.cacheService != null)) {
                                        String filePath = cachedItem.fileName;

                                        if ((filePath != null)
                                                && (filePath.length() > 0)) {
                                            filePath = activity.cacheService
                                                    .getFilePath(filePath);
                                            File cacheFile = new File(filePath);
                                            isSaved = cacheFile.exists();
                                        }
                                    }
                                    if (isSaved) {
                                        activity.cacheService
                                                .setDownloaded(fileUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                fileUrl,
                                                CacheState.NONE);
                                    }
                                    repaintList = true;
                                }

                                CacheState servicePlaybackState = cachedItem.state;

                                // With auto-download on, a QUEUED entry starts its download. In
                                // every other case, an entry still shown as playing or streaming
                                // that is not the current track becomes STOPPED.
                                if (!autoDownload
                                        || (servicePlaybackState != CacheState.QUEUED)) {
                                    if (((servicePlaybackState == CacheState.PLAYING) || (servicePlaybackState == CacheState.STREAMING))
                                            && (!hasCurrentPlaylist || !isCurrent)) {
                                        activity.cacheService.setStatus(
                                                fileUrl,
                                                CacheState.STOPPED);
                                        repaintList = true;
                                    }
                                } else if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            }
                            // The current track of the playing list takes STREAMING, PLAYING or
                            // PAUSED from the service; a stopped service leaves its state
                            // unchanged.
                            if (hasCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                fileUrl,
                                                CacheState.STREAMING);
                                        repaintList = true;
                                    } else {
                                        activity.cacheService.setStatus(fileUrl, CacheState.PLAYING);
                                        repaintList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fileUrl,
                                            CacheState.PAUSED);
                                    repaintList = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service is running, only check the downloaded files
                    int playlistSize = activity.playlist.size();

                    // Without the audio service only the file checks run; playback states are left
                    // as they are.
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String fileUrl = audioItem.uri;

                            if (activity.cacheService.hasCacheEntry(fileUrl)) {
                                CacheItem cachedItem = activity.cacheService
                                        .getItem(fileUrl);
                                String filePath;

                                if (cachedItem.downloaded) {
                                    boolean isSaved = false;

                                    if (keepCached && activity.cacheService != null) {
                                        filePath = cachedItem.fileName;

                                        if ((filePath != null)
                                                && (filePath.length() > 0)) {
                                            filePath = activity.cacheService
                                                    .getFilePath(filePath);
                                            File cacheFile = new File(filePath);
                                            isSaved = cacheFile.exists();
                                        }
                                    }

                                    if (!isSaved) {
                                        activity.cacheService
                                                .setDownloaded(fileUrl, false);
                                        repaintList = true;
                                    }
                                } else if (cachedItem.state == CacheState.DOWNLOADED) {
                                    boolean isSaved = false;
                                    if (keepCached && activity.cacheService != null) {
                                        filePath = cachedItem.fileName;

                                        if ((filePath != null)
                                                && (filePath.length() > 0)) {
                                            filePath = activity.cacheService
                                                    .getFilePath(filePath);
                                            File cacheFile = new File(filePath);
                                            isSaved = cacheFile.exists();
                                        }
                                    }

                                    if (isSaved) {
                                        activity.cacheService
                                                .setDownloaded(fileUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                fileUrl,
                                                CacheState.NONE);
                                    }
                                    repaintList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService appCache = activity.cacheService;
            }
            // TRUE asks onPostExecute to repaint the list.
            return repaintList ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean repaintList = (Boolean) result;

            // The adapter is repainted once per pass, and only when an entry changed.
            if (!isCancelled() && repaintList.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver
            extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private PlaybackTimer cacheItemInfo;

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver
            extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to the playlist shown in this activity
            if (isPlayingCurrentPlaylist()) {
                if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent
                            .getStringExtra("com.brirotec.touba.extra.STATE");
                    intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                    // The state extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other text and for null.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        // Preparing shows the new title and the pause button at position 0 before
                        // audio starts.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showStatusText();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // refreshControls restarts the one-second progress loop now that
                            // isPlaying is true.
                            refreshControls();
                            updatePlayPauseButtons(true);
                            showStatusText();

                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (marqueeAnimator != null) {
                                marqueeAnimator.start();
                            }
                            break;
                        }
                        // Stopped resets the position and clears the title unless it already shows
                        // the no-track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            showStatusText();

                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Every state change repaints the rows, which show the playing state.
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra(
                                "com.brirotec.touba.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeString);
                    }
                } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent
                            .getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track text. When the service is stopped and a
                    // title is showing, the line is blanked instead of showing stale text.
                    if ((nowPlayingText == null)
                            || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent
                            .getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                    // Errors take over the title line until the next title update.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A missing type extra counts as a ringtone; an unknown type makes getRingtoneTypeName
            // throw.
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", TYPE_RINGTONE);

            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getRingtoneTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getRingtoneTypeName(type)));
            }
        }
    }

    public class PlaylistManagerReceiver
            extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the playlist manager's results: adopts loaded or expanded lists, expands
            // when loading failed, and stops the spinner when expansion ends or fails.
            String action = intent.getAction();
            boolean hasDifferentService = false;

            if ("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced, so the comparison uses the list
                // this screen showed before. A null audioService always counts as different, which
                // keeps the service calls below from running without a service.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(
                        playlist))) {
                    // No service, or another playlist is running in it, so
                    // don't hand the loaded playlist to the service.
                    hasDifferentService = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio69058_PlaylistManager.getCurrentPlaylist();

                if (sharedPlaylist != null) {
                    // The loaded list replaces the local one and takes the stored modes, which win
                    // over those saved in the file.
                    playlist = sharedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved again at once so the file carries the modes just applied.
                    savePlaylist();

                    if (!hasDifferentService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink the elapsed time while paused
                        if (marqueeAnimator != null) {
                            marqueeAnimator.start();
                        }
                    }
                }
            } else if ("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(
                        playlist))) {
                    // No service, or another playlist is running in it, so
                    // don't hand the expanded playlist to the service.
                    hasDifferentService = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio69058_PlaylistManager.getCurrentPlaylist();

                if (sharedPlaylist != null) {
                    // Same adoption as for a loaded list, without saving, because the expansion
                    // was asked to save by itself.
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (!hasDifferentService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.brirotec.touba.Audio69058.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent
                        .getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // acts, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running fetch is canceled so its callbacks do not act on a dead activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back; the dialog's scroll offset is
        // read live while it shows.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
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
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change handover until the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
