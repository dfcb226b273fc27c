/*
 * Shows one audio playlist with playback controls and lets the user play, download, inspect, share
 * or set its tracks as phone sounds. The activity binds to AudioService for playback and to
 * AudioCacheService for downloads. Local broadcasts from those services and from the playlist
 * manager drive the on-screen state. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved as JSON by Audio67611_PlaylistManager, whose PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts install it here and hand it to the service. Bindings and receivers
 * are set up in onStart and released in onStop, and the connection callbacks reconcile the
 * activity's playlist with the service's before acting on any pending auto-play request. Shuffle
 * and repeat modes are kept in shared preferences so they survive before either the service or the
 * playlist exists.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio67611 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Static, so the value is shared by every instance of this activity for the life of the
     * process.
     */
    private static boolean firstLaunch = true;
    /**
     * Static ad gate shared by all instances; shouldShowAds consults it with the key "none".
     */
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();
    /**
     * Set by applyColors only when the accent passed in is not -1, and used there to paint the
     * controls panel.
     */
    private int accentColor;
    /**
     * Last text given to setTrackTitle. It is saved in instance state, and updateControls and the
     * service receiver compare it with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; null until the binding
     * completes, so every use is guarded.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it to one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's onServiceConnected and either its disconnect or the unbind
     * in onStop; onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. Several context-menu actions fall back to sending
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one cache pass is tracked: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read later by onPrepareDialog and
     * onSaveInstanceState to fill the fields and capture the scroll offset.
     */
    private View trackInfoView;
    // values shown in the track info dialog
    int trackInfoScrollY;
    /**
     * The trackInfo* strings feed the dialog-2 fields and are saved and restored across
     * recreation, so a rotated activity can show the same dialog again without fetching anything.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Written to instance state under "GettingTrackInfo"; when it is restored non-null, onCreate
     * treats the activity as restoring track info and loads the playlist with a zero age limit.
     */
    AudioItem pendingInfoItem; // the item whose track info is being fetched
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared whenever results are shown.
     */
    TrackInfoTask infoTask;
    /**
     * Url whose live-stream metadata fetch last failed with code -3 or -1. While the selected item
     * has this url, dialog 3 skips the fetch and shows the dialog without stream metadata.
     * Volatile so a write made from the task listener is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether the refresh action is shown, whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the playlist and the service are available; it is cleared
     * as soon as it has been acted on so it fires once.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning; // start the progress spinner once the refresh action exists
    private boolean needRefreshAction; // the refresh action is shown in the options menu
    boolean showingTrackInfo; // track info dialog is visible
    /**
     * The playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected, so the two can be the same object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaybackTimer pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no index. It is passed to StationNames when a share has no other text.
     */
    int nowPlayingIndex = -1;
    /**
     * Pending ringtone request while permissions are being obtained: the code is 1 for ringtone, 2
     * for notification sound, 3 for alarm, and the value is the playlist index; -1 in both means
     * nothing is pending. The code doubles as the requestPermissions request code, so
     * onRequestPermissionsResult can map the answer back.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionValue = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new message replaces the text of the toast instead of queueing
     * another toast.
     */
    private Toast toast = null;
    // colors
    private int activeColor = -536870913; // the color that indicates an active control, such as play button
    private int inactiveColor = -536870913; // the color that indicates an inactive control
    /**
     * bindingStarted is set when bindService is called, so onStart does not bind a second time
     * before the connection callback arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * These flags gate both the context-menu entries and the handling of the matching selections;
     * all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blink tick; the value tells the next tick which visibility to apply.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * track-info results go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It is consumed once, either when the service connects or when the playlist view
     * is refreshed.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it refreshes the controls and then settles which
     * playlist object both sides use before acting on any auto-play request.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder carries a reference to the service; the checks below allow for
                    // audioService still being null after this line.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    // Refresh first so the controls reflect whatever the service is already doing
                    // before the playlists are reconciled.
                    updateControls();
                    // A service that is paused on this playlist gets the blinking time text,
                    // matching what the Paused broadcast would do.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    // Three outcomes: the service holds a non-empty copy of the same playlist, so
                    // the activity adopts the service's instance; the service holds nothing or an
                    // empty list, so it receives the activity's playlist; the service plays
                    // another non-empty playlist, so both are left alone.
                    if ((playlist != null) && (audioService != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                // continue using the service playlist
                                playlist = servicePlaylist;
                                // Handing over or adopting a playlist must not start playback by
                                // itself, so the start position is reset and auto-play is turned
                                // off.
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    // The adapter is pointed at the adopted instance so the rows
                                    // show the service's current index and state.
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            // Same reset as above: the service gets the list without starting to
                            // play it.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        }
                        // An explicit track from the intent wins over the generic auto-play
                        // request; both markers are cleared so a later reconnect does not replay.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    // Mode indicators are redrawn last because getShuffleMode and getRepeatMode
                    // may fall back to the playlist or service just set up.
                    updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared and audioService keeps its last value; playTrack
                    // binds again because serviceBound is now false.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    // Connection for AudioCacheService; once it is bound the cache file is
                    // selected and the stored cache entries are reconciled with the playlist.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheServiceBound = true;
                    // The cache file is selected before prefetch and before syncCache, because
                    // PlaylistCacheTask does nothing until audioCacheService is set.
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.prefetch("Audio67611_cache.dat");
                    syncCache();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheServiceBound = false;
                    // Losing the cache service also drops pendingTask.
                    pendingTask = null;
                }
            };

    // toggles the current time text while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(
            new Runnable() {
                // Each tick flips the current-time text between visible and invisible.
                // textBlinkVisible starts false, so the first tick hides the text; stopBlinking
                // forces it visible again without resetting the flag.
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (textBlinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        textBlinkVisible = !textBlinkVisible;
                    }
                }
            });

    /**
     * Progress poller: it moves the seek bar and time text to the service's position and reposts
     * itself every 1000 ms only while the service is playing, so it ends by itself after a pause
     * or stop.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            // A position of -1 means the service has no position, and the text
                            // falls back to 0:00.
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    // Start refresh button spinner
    private void startRefreshSpinner() {
        // Before the options menu exists there is no item to attach the spinner to, so the request
        // is remembered in refreshSpinning and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    // Stop refresh button spinner
    private void stopRefreshSpinner() {
        // Clearing the flag too ensures a menu created later does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    // Called from many places: audio service update, service connection, onStart update
    private void updateControls() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The live branch runs only when the service exists and is playing this activity's
            // playlist; any other case falls through to the reset block below.
            if ((audioService != null) && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so progress values are positions
                    // in the same unit that getPosition and seekTo use.
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached, no status is
                    // known or the status is still the no_track text, so an error message or
                    // stream text set by a broadcast survives. playTrack nulls trackTitleView on
                    // purpose to force this refresh.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means the service does not know it yet, so 0:00 is shown.
                    // For example, 185000 passes through TimeFormatter.format instead.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // This starts the progress poller; it stops rescheduling itself once the
                        // service stops playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each call. Only user drags act, and a seek goes
                // to the service only while it still plays this playlist; the time text follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekbar, int progressValue, boolean fromUser) {
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progressValue);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progressValue));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekbar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekbar) {
                            }
                        });
                // audioService cannot be null here, since this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or plays another playlist: the controls are
            // disabled and reset to an idle state.
            this.seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The rows are redrawn so they no longer reflect a track of this playlist being
            // active.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Initiate saving the playlist
     */
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is passed through the
        // manager's static setCurrentPlaylist slot, which must be set before the service handles
        // SAVE.
        Intent saveIntent =
                new Intent(
                        "com.brirotec.touba.Audio67611.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio67611_PlaylistManager.class);
        saveIntent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67611_playlist.json");
        Audio67611_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    private void stopBlinking() {
        // The text is forced visible after stopping because the last tick may have left it hidden.
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Build the text shared for a track
     */
    private String buildNowPlayingText(AudioItem item) {
        // Result is the listening_to string wrapped around the track text. For example, title
        // "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; for a remote item " "
        // plus the uri follows. Without a title the uri alone is used, and a null item gives an
        // empty track text.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracket lists the available parts in the order artist, album, year,
                // comma-separated, and is left out when all three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (item.isRemote()) {
                    // attach the url
                    nowPlayingText = ((title.length() > 0) ? title + " " : title) + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // Asks the playlist manager to load the saved JSON, passing the age limit in milliseconds;
        // onCreate and onRestart normally pass one day, and onCreate passes 0 while track info is
        // being restored.
        Intent intent =
                new Intent(
                        "com.brirotec.touba.Audio67611.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio67611_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67611_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    // fill the track info dialog values from the item and optional shoutcast data
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Fills the dialog-2 values. With real stream metadata, compared by reference against
        // ShoutcastInfo.empty(), the title gets two line breaks and the song title appended, and a
        // five-line block gives status, listeners, peak, max and bitrate. Artist, album and year
        // are emptied so onPrepareDialog hides those rows.
        String shoutcastText;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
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

    /**
     * Ends a fetch: the task and pending item are dropped at once, and the dialog swap is posted
     * to the main thread, where progress dialog 3 is removed before dialog 2 is filled and shown
     * from the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // removeDialog discards the managed progress dialog, so the next
                            // showDialog(3) creates it again and onPrepareDialog starts a new
                            // fetch.
                            removeDialog(3);
                            fillTrackInfo(item, info);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            hasChangedBadHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * SEQUENTIAL shows the plain icon in the inactive color; SHUFFLE keeps the current icon and
     * switches to the active color; any other value falls back to the plain icon and inactive
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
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

    /**
     * The activity's playlist is updated first, and shuffled when shuffling is switched on; the
     * service's playlist follows. The service's list is reshuffled only when hasSameOrder reports
     * it differs from the activity's list, or when the activity has no playlist, so an order both
     * already share is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local deliberately shadows the field; this.playlist below still refers to the
        // activity's playlist.
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && ((this.playlist != null) ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Save the new playlist mode in case the audio service isn't created yet or the playlist isn't loaded yet.
        SharedPreferences prefs = this.getPrefs();
        // The mode is stored as the enum name under PLAYLIST_MODE, which loadShuffleMode reads
        // back with valueOf; commit writes synchronously.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Callers pass null from the options menu, so only the toggle button produces a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the plain icon; any other value falls back to plain and inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter is replaced by the SRC_IN filter applied after the
                    // switch, so ALL_TRACKS ends up in the active color.
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the activity's playlist, the indicator and the REPEAT_MODE
        // preference, so it applies even when the service or playlist arrives later.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // show the pause button only while this playlist is playing
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible at a time. Pause shows only when the caller
        // reports playing and the service is playing this playlist, so another playlist's playback
        // shows the play button here.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False whenever the cache service is unbound or the name is empty, because the file path
        // can only be resolved through the service.
        return (audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean hasChangedBadHtml(String htmlUrl) {
        // True when the url differs from the last one whose metadata fetch failed; a null url
        // gives false.
        return (htmlUrl != null) && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Ringtone setting needs external storage. Without the permission, either a rationale dialog
     * whose OK requests it or a direct request is made, and the answer arrives in
     * onRequestPermissionsResult with the action code as request code. With the permission already
     * granted, the action runs now.
     */
    private void requestStoragePermission(int systemAction, int index) {
        // The pending code and index are stored first, because the rationale dialog and the
        // permission callback both read them later.
        pendingPermissionCode = systemAction;
        pendingPermissionValue = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingPermissionCode when
                                        // OK is clicked, which is the action stored above.
                                        ActivityCompat.requestPermissions(
                                                Audio67611.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the rationale abandons the pending request.
                                        pendingPermissionCode = -1;
                                        pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, systemAction);
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; the pending request is cleared
        // once handled.
        switch (systemAction) {
            case 1:
                setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionValue = -1;
    }

    // move the service to the freshly loaded playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different instance of the same playlist, its current track is
        // carried into the new list. The service's index is reused when it points at the service's
        // current item; otherwise that item is searched by identity and then by uri. For example,
        // a current item at index 4 that moved to index 5 after a reload is found by indexOf and
        // becomes index 5.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is not this playlist at all ends the method here, so
                    // the service keeps what it plays.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            // Without a current item, index -1 fails isValidIndex and the new list
                            // keeps its own current index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show it
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, in which case the new list is handed
            // over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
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
     * On OK, the system write-settings screen for this package opens with request code 50;
     * onActivityResult rechecks the permission and continues with the storage step using the
     * stored action and index.
     */
    private void requestWriteSettingsPermission(int systemAction, int index) {
        pendingPermissionCode = systemAction;
        pendingPermissionValue = index;
        showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionValue = -1;
                    }
                });
    }

    private void setTotalTimeText(String timeText) {
        // The view is looked up lazily and cached; a missing view makes this a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // set common colors to contrast with specified color
    private void applyThemeColors(int accentColor) {
        // A value of -1 means use the toolbar theme's text color; otherwise the given color
        // becomes the active color. Without a toolbar theme, the -1 case keeps the previous active
        // color. The inactive color is the theme's secondary text color derived from the active
        // one, or the active color itself when no theme is set.
        if (accentColor == -1) {
            int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int toolbarStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), activeColor);
        }
        // Play, pause, prev, next, title and both time texts take the active color; the shuffle
        // and repeat indicators start inactive until updateModeIndicators recolors them.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a device with telephony. Each failure shows its own toast. On
     * success SetRingtoneService receives the item, playlist folder and sound type, and its
     * broadcasts come back to SetRingtoneReceiver.
     */
    private void setTrackAs(int playlistIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
                if (selectedItem != null) {
                    // Live streams cannot be stored as a sound, so they are refused before the
                    // service is started.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String timeText) {
        // The view is looked up lazily and cached; onStop does not clear it, unlike trackTitleView
        // and seekBar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts playing a row. The activity's current index is set first so the list shows the choice
     * even when nothing else happens. Playback proceeds only if the adapter has an item there and
     * the service exists. The play intent goes through startService so the service keeps running
     * after the activity unbinds; if it is not bound yet, it is bound with the same intent and the
     * connection callback refreshes the controls.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(playlistIndex) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", playlistIndex);
            this.startService(playIntent);
            // Dropping the cached view makes updateControls treat the title as unknown and take it
            // from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindingStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is updated even when the view cannot be found, so the saved state and later
        // checks still see the latest text.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Convert to readable label
     */
    private String ringtoneTypeName(int type) {
        // Only the three RingtoneManager types have labels; any other type throws
        // IllegalArgumentException. SetRingtoneReceiver defaults a missing type to TYPE_RINGTONE.
        int resId;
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return this.getString(resId);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A template playlist with
     * the current modes and this class name as id is placed in the manager's static slot before
     * the EXPAND intent is sent. SAVE_AFTER_EXPANDING asks the manager to also write the JSON
     * file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.brirotec.touba.Audio67611.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio67611_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio67611/playlist_33";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        Audio67611_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67611_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67611_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio67611_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67611_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", "Audio67611_playlist.json");
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshSpinner();
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // cancel(true) only requests cancellation; the running loop stops at its next isCancelled
        // check. owner is set before execute because doInBackground reads the activity's fields
        // through it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * The adapter is created once, with this activity as context and listeners, and afterwards
     * only receives the new playlist. Then the saved scroll position is restored and the cache
     * states are resynced before any auto-play request is handled.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_audio67611));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();
        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist. The request is dropped either way, so it is acted on once.
            if (autoPlayTrack >= 0) {
                // For example, with autoPlayTrack 3 and the service paused on another playlist,
                // track 3 starts; if the service is playing, or paused on this playlist, nothing
                // starts but the request is still dropped.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending generic request there is nothing more to do, and
                // autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up again when onStop has dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while the list position uses the
        // per-activity file from getPreferences.
        return this.getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the user's repeat mode preference
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode falls back to OFF when nothing is stored, so the playlist, service and
        // OFF fallbacks below apply only when getPrefs returns null.
        Playlist.RepeatMode preferredMode = loadRepeatMode();
        if (preferredMode == null) {
            if (playlist != null) {
                preferredMode = playlist.repeatMode;
            } else if (audioService != null) {
                preferredMode = audioService.getRepeatMode();
            } else {
                preferredMode = Playlist.RepeatMode.OFF;
            }
        }
        return preferredMode;
    }

    /**
     * Get the user's shuffle mode preference
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat, loadShuffleMode yields SEQUENTIAL when nothing is stored, so the
        // fallbacks here apply only without preferences.
        Playlist.ShuffleMode preferredMode = loadShuffleMode();
        if (preferredMode == null) {
            if (playlist != null) {
                preferredMode = playlist.shuffleMode;
            } else if (audioService != null) {
                preferredMode = audioService.getShuffleMode();
            } else {
                preferredMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return preferredMode;
    }

    private void startBlinkingIfPaused() {
        // Starts blinking without consulting the playback state; callers must check it themselves.
        startBlinking();
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // A stored name that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // As with repeat, an unknown stored name makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads the index written by saveListPosition, defaulting to the top of the list.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible or the list
        // is empty, and that is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                // The playback state name and current index are recorded alongside the scroll
                // position when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isPlayingPlaylist() {
        // Most control updates and every AudioServiceReceiver broadcast depend on this check, so
        // activity and service must hold the same playlist for the controls to follow playback.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
        // answer is always true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as a phone; only an explicit PHONE_TYPE_NONE
        // marks a device without telephony.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyColors(int accentColor, int backgroundColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;
            LinearLayout panel = (LinearLayout) this.findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(this.accentColor);
            }
        }
        applyThemeColors(backgroundColor);
    }

    /**
     * The group id of each entry encodes the action and the item id encodes the row, which
     * onContextItemSelected decodes: 6 info, 11 download and play, 12 download, 13 cancel
     * download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete download, 1 to 3 sounds, 4
     * share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if ((audioCacheService != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Cache actions depend on the entry: a downloaded copy offers play and delete;
                    // a queued or downloading one offers streaming and cancel; otherwise
                    // streaming, download and play, or download only.
                    CacheItem cacheItem = audioCacheService.getItem(item.uri);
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
                    // Pause and stop appear only for the row that is the service's current track
                    // of this playlist, and pause only while it is playing.
                    if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService.isPlaying()) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // A null item still gets the sound and share entries under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone setting is offered only on devices with telephony, matching the check in
            // setTrackAs.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Play selected list item
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio67611_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio67611_activity_title);
    }

    /**
     * The decision is delegated to the shared gate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The content ad is reloaded into contentAdLayout after the base class reloads its ads.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes from the write-settings screen. Its result code is ignored and the
     * permission is checked directly; when granted, the stored ringtone request continues to the
     * storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingPermissionValue != -1)) {
                    this.requestStoragePermission(pendingPermissionCode, pendingPermissionValue);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Event handler for playback buttons
     */
    @Override
    public void onClick(View v) {
        // Play hands the activity's playlist to the service and starts at its current index, or 0
        // without a playlist; nothing happens while the service is unbound. Prev and next go to
        // the service only while it plays this playlist, otherwise they move the list's cursor
        // locally. Shuffle toggles and repeat cycles the stored modes.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(
                            "com.brirotec.touba.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    getString(R.string.Audio67611_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without this playlist playing, only the list cursor moves and the rows are
                // redrawn; no playback starts.
                if (isPlayingPlaylist()) {
                    this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the stored preference rather than the playlist, so it
                // works before a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the 3 repeat modes
                switch (getRepeatMode()) {
                    // For example, OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and
                    // ALL_TRACKS becomes OFF, each with its own toast.
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 does not come from the playlist menu, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info works in two steps: the item is parked in pendingInfoItem and progress dialog
        // 3 is shown, and onPrepareDialog for dialog 3 starts the fetch.
        if (groupId == 6) { // track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        AudioItem selectedItem;
        switch (groupId) {
            // On Android 6.0 and later, write-settings access is secured first and storage access
            // next; the action code and row index travel through both steps.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // The share text is built from the selected row; if it ever comes back empty, the
            // StationNames entry for nowPlayingIndex is used.
            case 4: // share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNames.getName(this, nowPlayingIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads the track and plays it when done. A PendingIntent to the service's PLAY
            // action carries the row index, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the saved playlist, so playback can start even if this
            // activity is gone.
            case 11: // download and play
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntent.getService with flags 0 and an equal intent returns the
                        // existing one with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist selectedPlaylist = playlist;
                        String selectedTitle = selectedItem.title;
                        Intent playTrackIntent =
                                new Intent("com.brirotec.touba.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", itemId);
                        playTrackIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            playTrackIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        playTrackIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio67611_PlaylistManager.getPrefix());
                        if ((selectedTitle != null) && !selectedTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.brirotec.touba.extra.TITLE", selectedTitle);
                        }
                        Intent loadIntent =
                                Audio67611_PlaylistManager.createLoadIntent(this, "Audio67611_playlist.json");
                        playTrackIntent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        if (playIntent != null) {
                            // download first, then trigger the play intent
                            if (audioCacheService != null) {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent with the auto-play extras starts it.
                                audioCacheService.download(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio67611_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12: // download to cache
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Plain download without playback; the fallback intent sets AUTOPLAY
                            // to false and carries no play intent.
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (audioCacheService != null)) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both play entries, downloaded copy and stream, use the same playTrack path.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                getString(R.string.Audio67611_activity_title);
                break;
            case 16: // pause
                // The conditions are checked again because playback may have moved on since the
                // menu was built.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    // For the service's current track, the player seeks to 0 and the stored
                    // progress is reset. For any other row, only the stored progress is reset,
                    // which needs the cache service. The rows are redrawn only if something
                    // changed.
                    boolean hasChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        hasChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        hasChanged = true;
                    }
                    if (hasChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent(
                                            "com.brirotec.touba.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent.putExtra("com.brirotec.touba.extra.FROM_URI", selectedItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Setup order matters: the controls stub is inflated and its buttons wired before the list,
     * saved state is restored before deciding how to load the playlist, and colors are applied
     * last once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio67611_activity_title);
        // inflate music playback controls
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The stub is inflated into music_controls; NO_ID lets the inflated root keep the id from
        // its own layout. The panel is hidden if nothing was inflated.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // set up playlist
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // The track-info state counts as restoring when the dialog was showing or a fetch was in
        // progress at the time of saving.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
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
            // restore refresh button progress spinner state
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restoring these keeps the refresh action and its spinner consistent across
            // recreation before the menu is built.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Get the intent that started this activity
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity does not repeat
        // the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not busy, an expandable playlist is loaded from the saved file,
        // otherwise one is built from the resource arrays and shown at once. If the manager is
        // busy, its coming broadcast will deliver the playlist, and the spinner resumes if it is
        // expanding.
        if (!Audio67611_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio67611_track_types,
                    R.array.Audio67611_track_files);
            if (playlistExpandable) {
                // set initial visibility for refresh menu action
                needRefreshAction = true;
                // Normally a saved file up to one day old is asked for; 0 is passed when track
                // info is being restored.
                loadPlaylistWithMaxAge(
                        (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio67611/playlist_33";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio67611_track_files,
                        R.array.Audio67611_track_titles,
                        R.array.Audio67611_track_descriptions,
                        R.array.Audio67611_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio67611_track_types,
                        R.array.Audio67611_track_files);
                // set initial visibility for refresh menu action
                needRefreshAction = playlistExpandable;
            }
            if (Audio67611_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // when this activity is active, the volume controls change the media volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is requested once the layout exists.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation is read from the default display of the window service.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // update colors after views have been created
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate progress dialog
     * shown while fetching. Each is created once and reused; onPrepareDialog runs before every
     * show, and removeDialog forces a new creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo so the dialog
                                        // is not reshown after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and removes the dialog, so the next
                                // request builds a new one; without a running task the dialog
                                // simply closes.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its listener does not act on a destroyed activity; dropping
        // audioService stops later callbacks from using it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The refresh entry saves the list position before expanding, so the list scrolls back once
     * the new playlist is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio67611_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries count as handled only with a playlist present, although the
                // mode is stored in either case.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // The share text comes from the service's track if there is one, then the list's
                // current item, then StationNames with nowPlayingIndex.
                String shareText = "";
                // The share text comes from the service's current track when there is one: its
                // now-playing text unless that is no_track, then the remote uri appended after a
                // space.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, nowPlayingIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // These entries leave handled false, so the base class also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; each optional section (artist, album, year,
     * stream metadata, description) is shown only when its value is non-empty. Dialog 3 starts the
     * fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the scroll position after the ScrollView has been laid out
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored in a posted runnable so it runs after the
                        // ScrollView has laid out its new content.
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata unless their url matches the last failed one, in
            // which case the dialog opens without metadata. Assets are read through a file
            // descriptor, and everything else by url.
            final AudioItem selectedItem = this.pendingInfoItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    if (hasChangedBadHtml(selectedItem.uri)) {
                        this.pendingInfoItem = selectedItem;
                        MetadataFetchTask.Listener shoutcastListener =
                                new MetadataFetchTask.Listener() {
                                    @Override
                                    public void onShoutcastInfo(ShoutcastInfo info) {
                                        // Results come through showTrackInfo, which posts the
                                        // dialog change to the main thread.
                                        showTrackInfo(selectedItem, info);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Codes -3 and -1 keep the url in lastBadHtml; any other code is ignored.
                                        if (code == -3 || code == -1)
                                            lastBadHtml = url;
                                    }
                                };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{selectedItem.uri});
                        return;
                    }
                    showTrackInfo(selectedItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingInfoItem = selectedItem;
                // The listener posts its results to the main thread before touching dialogs and
                // fields, where an empty title falls back to the item's title.
                TrackInfoTask.Listener listener =
                        new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(
                                    final String title, final String album, final String artist, final String year) {
                                // The task and pending item are cleared at once, so a save between
                                // now and the posted runnable does not restart the fetch.
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    removeDialog(3);
                                                    trackInfoTitle = ((title != null) && (title.length() > 0))
                                                            ? title : selectedItem.title;
                                                    trackInfoAlbum = album;
                                                    trackInfoArtist = artist;
                                                    trackInfoYear = year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = selectedItem.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                }
                            }
                        };
                // Asset tracks are read from the APK's assets.
                if (selectedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = selectedItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the dialog still opens, showing only what
                        // the item itself provides.
                        infoTask = null;
                        this.pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(selectedItem, ShoutcastInfo.empty());
                                        }
                                    });
                        }
                        return;
                    }
                }
                // Any other item has its metadata read from its uri.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                infoTask = streamTask;
                streamTask.execute(new String[]{selectedItem.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // again.
            if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries in the shuffle and repeat submenus follow the stored modes each time
        // the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and select the sound type; a denial
     * does nothing. The pending request is cleared in all cases, including codes passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion, a
     * SAVED status a load of a file up to one day old, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio67611_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
        retainedConfig = true;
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
        if (showingTrackInfo && (trackInfoView != null)) {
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
        // save refresh button progress spinner state
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding uses the START action with player type 0. The bindingStarted guard prevents a second
     * bind while the first is pending. Each receiver is registered with the local broadcast
     * manager only if onStop has cleared it, and the controls are refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent startIntent =
                    new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound without an action; its connection callback starts the
            // cache sync.
            this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.brirotec.touba.Audio67611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brirotec.touba.Audio67611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brirotec.touba.Audio67611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brirotec.touba.Audio67611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brirotec.touba.Audio67611.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // save the playlist every time this activity stops
        if (playlistExpandable && !Audio67611_PlaylistManager.isSaving(this)) {
            // Expandable playlists are saved on every stop unless the manager is already saving.
            savePlaylist();
        }
        // The cache pass reads the service fields, so it is cancelled before the bindings are
        // released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            this.unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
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
        // The cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Turns SetRingtoneService's result broadcasts into toasts naming the sound type; a missing
     * type extra is treated as a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, ringtoneTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, ringtoneTypeName(type)));
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist is read from the manager's
     * static slot, given the stored modes, synced into the service and shown. A failed load starts
     * an expansion from resources; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brirotec.touba.Audio67611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: false without a service, true when
                // the service has no playlist or holds the same playlist. For example, a service
                // playing another playlist gives false and keeps it.
                boolean needToReplaceService =
                        (audioService != null)
                                && !((audioService.getPlaylist() != null)
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio67611_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded playlist is written back at once through savePlaylist.
                    savePlaylist();
                    if (needToReplaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if ((audioService != null)
                            && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.brirotec.touba.Audio67611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio67611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToReplaceService =
                        (audioService != null)
                                && !((audioService.getPlaylist() != null)
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio67611_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (needToReplaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager supplied no playlist.
                stopRefreshSpinner();
            } else if ("com.brirotec.touba.Audio67611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirotec.touba.Audio67611.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the service's broadcasts, but ignores them all unless the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zeroed seek bar; Stopped
                // resets and blanks the title unless it already reads no_track; Playing refreshes
                // everything; Paused shows play and starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // update the symbol that indicates play state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after every state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text arriving while the service is
                // stopped and a real title is showing becomes empty.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = ""; // hide previous text while stopped
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and later broadcasts can overwrite it.
                String errorMsg = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Set by syncCache before execute. doInBackground reads the activity's playlist and
         * services through it on a worker thread, and onPostExecute redraws its list.
         */
        Audio67611 owner;

        /**
         * Walks every playlist item that has a cache entry. A downloaded flag is cleared when
         * caching is off or the file is gone. A DOWNLOADED state without the flag is confirmed or
         * reset to NONE. With the audio service present, queued entries are downloaded when
         * auto-download is on, and stale PLAYING or STREAMING entries become STOPPED. The
         * service's current item gets PLAYING, STREAMING or PAUSED. The result reports whether
         * anything changed.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean hasChangedCacheEntry = false;
            if ((ownerPlaylist != null) && (owner.audioCacheService != null)) {
                boolean keepCachedFile = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For another playlist an empty item stands in; isPlayingNow is then only used
                    // together with isSamePlaylist, which is false.
                    AudioItem nowPlaying =
                            isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    // The loop checks isCancelled on each step, so syncCache's cancel ends the
                    // pass early.
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean isPlayingNow = item.isSameAs(nowPlaying);
                            if (owner.audioCacheService.hasCacheEntry(sourceUri)) {
                                CacheItem existing = owner.audioCacheService.getItem(sourceUri);
                                if (existing.downloaded) {
                                    // For example, with caching enabled but the file deleted, the
                                    // entry is marked not downloaded.
                                    if (!(keepCachedFile && owner.isCachedFileAvailable(existing.fileName))) {
                                        owner.audioCacheService.setDownloaded(sourceUri, false);
                                        hasChangedCacheEntry = true;
                                    }
                                } else if (existing.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFile && owner.isCachedFileAvailable(existing.fileName)) {
                                        owner.audioCacheService.setDownloaded(sourceUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    hasChangedCacheEntry = true;
                                }
                                CacheItem.CacheState itemState = existing.state;
                                if (autoDownload && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((itemState == CacheItem.CacheState.PLAYING)
                                        || (itemState == CacheItem.CacheState.STREAMING))
                                        && (!isSamePlaylist || !isPlayingNow)) {
                                    owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    hasChangedCacheEntry = true;
                                }
                            }
                            // The current track's entry follows the live player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other states leave it
                            // unchanged.
                            if (isSamePlaylist && isPlayingNow) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChangedCacheEntry = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    hasChangedCacheEntry = true;
                                }
                            }
                        }
                    }
                } else { // audio service isn't running
                    // Without the audio service only the downloaded-file checks run; playback
                    // states are left as they are.
                    int numItems = owner.playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (owner.audioCacheService.hasCacheEntry(sourceUri)) {
                                CacheItem existing = owner.audioCacheService.getItem(sourceUri);
                                if (existing.downloaded) {
                                    if (!(keepCachedFile && owner.isCachedFileAvailable(existing.fileName))) {
                                        owner.audioCacheService.setDownloaded(sourceUri, false);
                                        hasChangedCacheEntry = true;
                                    }
                                } else if (existing.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFile && owner.isCachedFileAvailable(existing.fileName)) {
                                        owner.audioCacheService.setDownloaded(sourceUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    hasChangedCacheEntry = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return hasChangedCacheEntry;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean hasChangedCacheEntry) {
            if (!isCancelled() && hasChangedCacheEntry && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
