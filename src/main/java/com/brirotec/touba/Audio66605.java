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
 * The activity passes itself to PlaylistAdapter as the click listener, the context-menu listener
 * and the item-click listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio66605 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Request code for the system write-settings screen. It comes back through onActivityResult,
     * not through onRequestPermissionsResult, which is why it stays apart from the three save
     * codes below.
     */
    private static final int REQUEST_ADJUST_WRITE_SETTINGS = 50;
    /**
     * The three save codes serve both as pendingRequestType and as the runtime-permission request
     * code, so onRequestPermissionsResult can map the returned code straight back to a ringtone
     * type.
     */
    private static final int REQUEST_SAVE_RINGTONE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SAVE_ALARM_SOUND = 3;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They form their own number
     * space, so DIALOG_TRACK_INFO sharing the value 2 with REQUEST_SAVE_NOTIFICATION_SOUND causes
     * no clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * The same file name goes into the load, save and expand intents and into the PendingIntent
     * built for download-and-play, so all of them work on one stored playlist.
     */
    private static final String CURRENT_PLAYLIST_FILENAME = "Audio66605_playlist.json";
    /**
     * Passed to cacheService.prefetch as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio66605_cache.dat";
    protected RecyclerView trackList;
    /**
     * Kept so that saveScrollPosition and restoreScrollPosition can read and set the first visible
     * row.
     */
    protected LinearLayoutManager trackLayoutManager;
    private static final String TAG = "Audio";
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Passed to StationNames.getName to build the share text when no track can be described. This
     * class only reads it.
     */
    int sourceId = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * Both pending fields use -1 for "nothing pending". They record a ringtone request while a
     * permission prompt or the settings screen is open, and they are reset on every refusal,
     * cancel or result.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackTimer pendingLoader;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle. Code elsewhere compares it with the no_track string
     * to decide whether a newer title may replace it, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * Null while the options menu has not been built yet, or when the refresh item has been
     * removed. In that case startRefreshSpinner only sets startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * Both tints start at the same default and are replaced in applyThemeColors. Shuffle and
     * repeat icons use secondaryTint when inactive and primaryTint when active.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;
    private int controlsBackgroundColor;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * is set when bindService is called and cleared only in onStop while bound. Together they keep
     * onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * refreshActionNeeded keeps the refresh menu item. playlistExpandable chooses between the
     * load-and-save path and building the playlist directly from resources. Both survive
     * recreation through the saved state.
     */
    private boolean refreshActionNeeded;
    private boolean playlistExpandable;
    /**
     * Set when a spinner was asked for before the refresh menu item existed. onCreateOptionsMenu
     * then starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Flipped on every statusBlinker tick so the current-time label alternates between shown and
     * hidden.
     */
    private boolean statusVisible = false;
    /**
     * Asks for track 0 to be played once both the service and the playlist exist. onCreate sets it
     * false, and each consumer clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track-info dialog shows. They are set just before
     * showDialog(DIALOG_TRACK_INFO), rendered in onPrepareDialog, and saved in
     * onSaveInstanceState, so an open dialog comes back with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds whichever fetch is running: MetadataFetchTask, AssetInfoTask or StreamInfoTask. It is
     * cancelled when the progress dialog is cancelled and in onDestroy, and set to null when a
     * result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment the track-info dialog is requested until OK or cancel, and saved across
     * recreation, so onCreate knows the dialog is to be restored.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. When the service already plays an equal playlist,
     * onServiceConnected swaps this for the service's instance, so both then see the same current
     * index and state.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created when the activity object is built, so its Runnables run on that thread. Fetch
     * callbacks use it to post dialog work there.
     */
    private final Handler handler = new Handler();
    private AudioCacheService cacheService;
    /**
     * At most one sync pass is kept: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheServiceBound;
    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Static, so this flag and the ad gate are shared by every instance of this activity in the
     * process and survive recreation.
     */
    private static boolean initialShown = true;
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, with -1 for none. It is read
     * only on a fresh start and reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * The item whose info is being fetched. A non-null value tells
     * onPrepareDialog(DIALOG_GETTING_INFO) what to fetch, and it is parcelled into the saved state
     * so a fetch can restart after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Declared volatile. It holds the URL recorded by the metadata listener's onError, which
     * isDifferentFromLast compares against, and it is saved in the instance state under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * On connect, the service is read from the binder's serviceRef, and the two playlists are
     * reconciled. If the service has no tracks it receives ours. If it already has an equal
     * playlist, the activity adopts the service's instance. If it has a different playlist, that
     * playlist is left alone. Any pending auto-play then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;

            // serviceRef.get() can give null, which is why each use below checks audioService
            // again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Controls are updated before the playlists are reconciled, so the screen shows the
            // service's current track as soon as the binding exists.
            updatePlayerControls();

            // A service that is paused on this playlist at reconnect gets the blinking time label,
            // the same as a Paused state broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service is given our playlist with auto-play off and a start position of 0,
                // so binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the intent wins over autoPlayFirst, and both are cleared
                // so the auto-play runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons follow the stored preference. getShuffleMode and getRepeatMode read
            // SharedPreferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. audioService keeps pointing at the last instance until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Once the cache service connects, it selects its data file, prefetches this screen's cache
     * file, and then gets a sync pass, so the row states reflect the cache right away.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.prefetch(CACHE_FILENAME);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Each tick flips the current-time label. For example, with statusVisible false the label goes
     * INVISIBLE and the flag becomes true, so the next tick makes it VISIBLE again. Ticks do
     * nothing while the label has not been looked up yet.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (statusVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                statusVisible = !statusVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the elapsed time, then posts itself again after 1000 ms while the
     * service reports playing. It stops on its own once playback stops or the service reference is
     * gone. A position of -1 means the service has none, and shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Shows the refresh progress now, or as soon as the menu item exists.
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared in every case, so a spinner that was waiting for the menu will not start
     * later in onCreateOptionsMenu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops the cached reference. If the
     * service is not playing this playlist, every control is reset. Otherwise the seek bar gets
     * the duration and position, the time labels are set, the 1-second updater starts while
     * playing, and the user-seek listener is installed.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Covers both a missing service and a service that plays a different playlist. In both
        // cases this screen shows an idle player.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopStatusBlink();

            final RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            // Without a track loaded, the bar is enabled but stays at 0, and no duration is set.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text is written only when no title is shown yet or the
                // title is the no_track placeholder, so an error or a text change that arrived by
                // broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String currentTime;

                final int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    currentTime = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTime(currentTime);

                final int total = audioService.getDuration();
                // A duration of -1 shows as "0:00" instead of a formatted negative time.
                setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Reacts only to changes made by the user. A seek is sent to the service only when it
            // plays this playlist, but the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the service starts;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.brirotec.touba.Audio66605.PlaylistManager.action.SAVE", null, this,
                Audio66605_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        Audio66605_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time label has been looked up. Afterwards it makes the label VISIBLE,
     * because the blinker may have stopped on a hidden tick.
     */
    private void stopStatusBlink() {
        if (statusBlinker == null || currentTimeView == null) {
            return;
        }

        statusBlinker.stop();

        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the share text for one track: the title, followed by album, artist and year in
     * brackets, joined by commas, with the URI added for remote items. For example, title "Song",
     * album "Live" and year "1999" give "Song (Live, 1999)". Without a title, the URI alone is
     * used. The result is always passed through the listening_to format string.
     */
    private String describeTrack(final AudioItem track) {
        String trackDescription = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                final String album = track.album;
                final String artist = track.artist;
                final String year = track.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their URI after a space, so the shared text points to the
                // stream itself.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += track.uri;
                }

                trackDescription = title;
            } else {
                final String url = track.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * maxAge, in milliseconds, tells the manager how old a saved playlist may be. onCreate passes
     * 0 when a track-info dialog is being restored.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.brirotec.touba.Audio66605.PlaylistManager.action.LOAD", null, this,
                Audio66605_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch fields at once, then posts the dialog work to the handler, because the
     * fetch listener that calls this may not be on the handler's thread.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    // Compares by reference against the ShoutcastInfo.empty() value. That is the
                    // value passed when a live-stream URL matches lastBadHtml, and it leads to the
                    // plain-title branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        // The song title goes under the item title after a blank line. For
                        // example, "Radio" and "News" give "Radio", an empty line, then "News". An
                        // empty song title leaves just "Radio".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + newline + newline +
                                info.getSongTitle()) : item.title;

                        // A status of 0 selects the offline text. Any other value selects the
                        // online text.
                        final String onlineStatus = getString(info.status == 0 ? R.string.metadata_status_offline
                                : R.string.metadata_status_online);

                        trackInfoShoutcast = onlineStatus + newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // ShoutcastInfo carries no artist, album or year, so those sections are
                    // cleared and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by the which argument.
     * Back or a tap outside goes to cancelListener, so every way out can reset the pending
     * request.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty. Otherwise it
     * checks that the file at the service's path for that name exists.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null URL or for the URL last recorded in lastBadHtml. Any other URL
     * returns true.
     */
    private boolean isDifferentFromLast(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the request before anything else, because the permission result comes back
     * asynchronously and reads pendingTrackIndex. Without the storage permission, it shows a
     * rationale dialog or asks directly, using requestType as the request code. With the
     * permission, it sets the sound at once and clears the pending request.
     */
    private void requestSoundPermissionAndSet(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code is read from pendingRequestType when the
                                    // button is clicked, which is the value stored at the top of
                                    // this method.
                                    ActivityCompat.requestPermissions(Audio66605.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestType);
                                } else {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // onRequestPermissionsResult continues the request. This method returns early so the
            // pending fields stay set until then.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }

        // Maps each request code to its RingtoneManager type. Any other code falls through and
        // only clears the pending fields.
        switch (requestType) {
            case REQUEST_SAVE_RINGTONE: {
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case REQUEST_SAVE_NOTIFICATION_SOUND: {
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case REQUEST_SAVE_ALARM_SOUND: {
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);

                break;
            }

            default: {
                break;
            }
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    // Lets the service keep its current track when it already plays an equal playlist.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Playlist.sync() is called before the comparisons below.
            Playlist.sync();

            // When the service plays something other than our current playlist, the handover goes
            // ahead only if the new playlist is the same list as the service's. Otherwise the
            // method returns and the service keeps its own playlist.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // The service's index is trusted only if it points at the item the service is
                // really playing. Otherwise the playing item is looked up in newPlaylist, first as
                // an item and then by URI. For example, an item that moved from row 3 to row 5 is
                // found at 5. A service with no current item gives -1.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                        audioService.getCurrentItem())) {
                    final AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null) {
                        currentTrack = newPlaylist.indexOf(serviceTrack);
                        if (currentTrack == -1) {
                            currentTrack = newPlaylist.indexOfUri(serviceTrack.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }

                // An index not found (-1) leaves newPlaylist's own current index unchanged.
                if (newPlaylist.isValidIndex(currentTrack)) {
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }

            // The new playlist takes the service's playback state, so the rows show playing or
            // paused correctly after the swap.
            newPlaylist.playbackState = audioService.getState();
        }

        // Also reached when the service has no playlist, or its playlist matches ours. In those
        // cases newPlaylist is handed over with no index work.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Null and empty messages are ignored. A single Toast is reused, so a new message replaces the
     * text on screen instead of queueing behind the last one.
     */
    private void showToast(final String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * OK opens the system screen for this package's write-settings permission. The result comes
     * back in onActivityResult under REQUEST_ADJUST_WRITE_SETTINGS, which then resumes through
     * requestSoundPermissionAndSet using the pending fields stored here.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.brirotec.touba"));
                            startActivityForResult(intent, REQUEST_ADJUST_WRITE_SETTINGS);
                        } else {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The three label setters look the view up on first use and keep it. setTrackTitle also
     * records statusText even when no view is found, so the text is kept and saved.
     */
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(final String title) {
        // Stored first, so later comparisons with the no_track placeholder see this value even
        // while the view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the track is not a live stream, and, for a ringtone only, that the
     * device has telephony. Each failed check shows a long toast and stops. The work itself
     * happens in SetRingtoneService, whose result comes back to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Marks the track current in our playlist, then hands the whole playlist to the service with
     * auto-play off, and sends the play action with the index. If the service is not bound yet, it
     * binds, and onServiceConnected updates the controls. The item comes from the adapter, so
     * nothing is sent before the list has an adapter.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Dropping the cached title view makes setTrackTitle look it up again.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updatePlayerControls();
    }

    /**
     * Only the three RingtoneManager types used in this class have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int ringtoneType) {
        final int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * In shuffle mode the current drawable is kept and tinted with primaryTint. In sequential mode
     * the shuffle drawable is set and tinted with secondaryTint. Any other mode gets the secondary
     * look and returns early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        int tint;

        switch (shuffleMode) {
            case SHUFFLE: {
                tint = primaryTint;

                break;
            }

            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = secondaryTint;

                break;
            }

            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

                return;
            }
        }

        shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to our playlist and to the service's playlist. The service's list is
     * shuffled again only when hasSameOrder reports it differs from ours, or when we have no
     * playlist. The choice is stored under "PLAYLIST_MODE" with commit, which writes
     * synchronously, and a toast appears only for a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
                    !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the mode to the service and sets it on our playlist, then updates the icon and stores
     * "REPEAT_MODE" synchronously with commit. Null or empty messages skip the toast, as the
     * options menu does.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK end with primaryTint
     * and OFF ends with secondaryTint, all applied by the single setColorFilter at the end.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        int tint;

        switch (repeatMode) {
            case ALL_TRACKS: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                tint = primaryTint;

                break;
            }

            case ONE_TRACK: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = primaryTint;

                break;
            }

            case OFF: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = secondaryTint;

                break;
            }

            default: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

                return;
            }
        }

        repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The pause button shows only when the service is playing and the playlist is this screen's.
     * Otherwise play shows. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // The decision is delegated to the static adGate, which is shared by all instances.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityType() {
        return TAG;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio66605_activity_title);
    }

    /**
     * A viewColor of -1 keeps the current controls background. The textColor is passed on to
     * applyThemeColors, where -1 means "take the color from the toolbar theme".
     */
    @Override
    protected final void applyColors(final int viewColor, final int textColor) {
        if (viewColor != -1) {
            controlsBackgroundColor = viewColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Gives "audio_event", built from TAG.
     */
    private static String getEventPrefix() {
        return TAG.toLowerCase() + "_event";
    }

    /**
     * The manager is first handed an empty-source playlist that carries the current shuffle mode,
     * repeat mode and playlist id. The intent then names the resource arrays to expand and asks
     * for a save afterwards. The spinner started here is stopped by the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.brirotec.touba.Audio66605.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio66605_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio66605/playlist_10";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio66605_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio66605_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio66605_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio66605_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio66605_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /** Restarts the pass that lines the cache entries up with the files and the player. */
    private void syncCache() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter on first use, or otherwise points it at the current playlist. It then
     * restores the scroll position, starts a new cache sync, and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        final RecyclerView.Adapter baseAdapter = trackList.getAdapter();
        if (baseAdapter == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio66605));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) baseAdapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);

                // Because && binds tighter than ||, this reads as "stopped, or paused on a
                // different playlist". For example, a service paused on this same playlist is left
                // alone, while a stopped one starts autoPlayTrack.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed even when playback was not started, so it never
                // fires on a later refresh.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here and skips clearing autoPlayFirst.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * With -1, primaryTint becomes the text color of the toolbar theme, or keeps its old value if
     * the theme attribute is missing. Otherwise it takes the given color. secondaryTint is then
     * derived from primaryTint through the theme. Play, pause, prev, next and all text get the
     * primary tint, and the shuffle and repeat indicators get the secondary tint.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseTheme));
            }
        } else {
            primaryTint = primaryColor;
        }

        secondaryTint = primaryTint;

        int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, baseTheme),
                    primaryTint);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(primaryTint);
        }

        TextView progressText = (TextView) findViewById(R.id.time_current);
        if (progressText != null) {
            progressText.setTextColor(primaryTint);
        }

        playIcon = (ImageView) findViewById(R.id.prev);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.next);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView iconButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconButton != null) {
            iconButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        iconButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconButton != null) {
            iconButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(primaryTint);
        }
    }

    /**
     * The shuffle and repeat modes live in this named file. Scroll data uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored value takes priority. Because getSavedRepeatMode falls back to OFF whenever the
     * preferences exist, the playlist, service and OFF fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf needs the stored string to be an exact RepeatMode name. Only setRepeatMode
            // writes this key, and it always writes a name().
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row stored under "listIndex". The default is 0, the top of the list.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible. It also stores the
     * playlist's playback state and current index when a playlist exists.
     */
    private void saveScrollPosition() {
        if (trackLayoutManager == null) {
            return;
        }

        int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the bound service's playlist is this screen's playlist as judged by
     * isSamePlaylist. Most control and broadcast handling depends on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M there is no runtime write-settings permission, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager is counted as having telephony. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position.
     * onContextItemSelected dispatches on the group and reads the position back from the item id.
     * Cache entries, and the pause, stop and rewind entries, appear only for downloadable non-live
     * tracks while the cache service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache entries follow the item's copy: play or delete it, cancel it while it
                // downloads, otherwise stream or download it.
                if (cacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // getItem is expected to return an entry even for an URI the cache has never
                    // seen, because its fields are read without a null check.
                    final CacheItem cacheItem = cacheService.getItem(audioItem.uri);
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
                    // Pause and stop appear only for the row the service is playing from this
                    // playlist, and pause only while it is actually playing.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService.isPlaying())
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtoneFromTrack.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, which the adapter can report for rows with no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio66605_activity_title);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Coming back from the write-settings screen, the request resumes only if the permission
        // was granted and a request is still pending. Otherwise the pending request is dropped.
        if (requestCode == REQUEST_ADJUST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play and pause go to the service as intents. Prev and next go to the service only when it
     * plays this playlist, and otherwise only move our playlist's cursor and redraw the rows,
     * without starting playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF again.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the play intent, so the service plays this
                // screen's list from its current index, or from 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventPrefix();
                getString(R.string.Audio66605_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);

                return;
            }

            if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

                return;
            }

            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 goes to the
     * superclass. Every group handled here returns true, even when its own checks stopped it from
     * doing anything.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Only the item is recorded here. The fetch itself starts in
                        // onPrepareDialog(DIALOG_GETTING_INFO), so it also restarts when the
                        // dialog is rebuilt after recreation.
                        gettingTrackInfo = audioItem;

                        showDialog(DIALOG_GETTING_INFO);
                    }
                }

                break;
            }

            // Each sound type first needs write-settings access and then the storage permission.
            // Either step may leave to a prompt and resume later through the pending fields.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(REQUEST_SAVE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, trackIndex);
                    }
                }

                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION_SOUND, trackIndex);
                    }
                }

                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermissionAndSet(REQUEST_SAVE_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_ALARM_SOUND, trackIndex);
                    }
                }

                break;
            }

            case 4: {
                if (shareMenuEnabled) {
                    AudioItem audioItem;

                    Intent shareIntent = null;
                    String trackDescription;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackDescription = describeTrack(audioItem);
                            // A track that gives empty text falls back to the station name from
                            // sourceId.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        StationNames.getName(this, sourceId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Download-and-play: a play intent for AudioService is wrapped in a PendingIntent that
            // the cache service fires when the download finishes. IdGenerator supplies distinct
            // request codes, so PendingIntents for different tracks do not resolve to the same
            // one. The intent also carries the playlist id, the manager prefix, the title and a
            // PendingIntent that reloads the saved playlist.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int messageId = IdGenerator.next();

                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        final Intent intent = new Intent("com.brirotec.touba.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.brirotec.touba.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.brirotec.touba.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio66605_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.brirotec.touba.extra.TITLE", title);
                        }

                        final Intent playlistLoadIntent = Audio66605_PlaylistManager.createLoadIntent(this,
                                CURRENT_PLAYLIST_FILENAME);
                        intent.putExtra("com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                this, IdGenerator.next(), playlistLoadIntent, 0));

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, messageId,
                                intent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound, the call goes to it directly.
                            // Otherwise the DOWNLOAD action starts the service with the same URI
                            // and autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio66605_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // A download only: no autoplay flag and no play intent. It goes through the bound
            // service when there is one, otherwise through a start intent.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.brirotec.touba.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;
            }

            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Playing a downloaded copy (14) and streaming (15) both go through playTrack.
            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventPrefix();
                getString(R.string.Audio66605_activity_title);

                break;
            }

            // Pause and stop act only on the row the service is playing from this playlist.
            // Auto-play is turned off first, so the service does not restart on its own.
            case 16: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Rewind: on the playing row it seeks the service to 0 and also resets the stored
            // cache progress. On any other row it resets only the cache progress, and only when
            // the cache service is bound.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updateList = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);

                        updateList = true;
                    }

                    if (updateList) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes the cached copy, through the bound service or else through a DELETE start
            // intent.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent cacheIntent = new Intent("com.brirotec.touba.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brirotec.touba.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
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
     * Inflates the controls, wires the buttons, sets up the list, restores the dialog and title
     * state, then gets a playlist. If the manager is idle, an expandable playlist is loaded
     * through the manager and any other is built from resources right away. While the manager is
     * still busy, this only restores the flags and the spinner.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio66605_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id, so lookups by the ids inside
            // music_controls work.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Track info is restored if the dialog was showing or if a fetch was still pending.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Audio66605_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio66605_track_types,
                    R.array.Audio66605_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A fresh start accepts a saved playlist up to 24 hours old.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built straight from the four resource
                // arrays with the stored modes, and shown at once without a round trip to the
                // manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio66605/playlist_10";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio66605_track_files, R.array.Audio66605_track_titles,
                        R.array.Audio66605_track_descriptions, R.array.Audio66605_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is still loading, the flags are worked out
                // again here, because there is no saved state to read them from.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio66605_track_types, R.array.Audio66605_track_files);
            }

            if (Audio66605_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window service is cast and used without a null check. Only the Display it returns is
        // checked.
        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The track-info dialog resets showingTrackInfo on both OK and cancel. Cancelling the progress
     * dialog cancels the fetch task and clears gettingTrackInfo, so no late result can open the
     * info dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;
            }

            case DIALOG_GETTING_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            removeDialog(DIALOG_GETTING_INFO);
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

    /**
     * The refresh item is kept only when a refresh is needed. A spinner requested before the menu
     * existed is started here, once refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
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

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result of the superclass's createOptionsMenu, given the same inflater and menu, is
        // returned as this method's result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);

            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * The shuffle cases leave handled false, so the superclass also sees those items. The repeat
     * cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            case R.id.refresh: {
                saveScrollPosition();

                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio66605_activity_title);

                handled = true;

                break;
            }

            // Prefers the service's now-playing text, skipping the no_track placeholder, and adds
            // the URI of a remote current item. Without a loaded service track it describes our
            // playlist's current item. As a last resort it uses the station name.
            case R.id.share: {
                String trackDescription = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(
                            getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }

                        trackDescription += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    trackDescription = describeTrack(audioItem);
                }

                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);

                handled = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll position here keeps it even when the activity is never stopped.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    /**
     * For track info, each section is shown only when its text is non-empty. For the progress
     * dialog, the item's kind chooses the fetch task whose listener later opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(
                        R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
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
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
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
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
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
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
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
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted, so it runs after the dialog has laid out its text.
                        // Setting it earlier would scroll content that has no height yet.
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

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            final AudioItem item = this.gettingTrackInfo;

            if (item != null) {
                // Live streams query metadata from their URL. A URL that matches lastBadHtml skips
                // the network fetch and opens the dialog with ShoutcastInfo.empty() at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLast(item.uri)) {
                        this.gettingTrackInfo = item;

                        final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                            @Override
                            public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
                                showTrackInfoDialog(item, shoutcastInfo);
                            }

                            @Override
                            public final void onError(final String url, final int responseCode) {
                                // Only response codes -3 and -1 keep the URL.
                                if (responseCode == -3 || responseCode == -1)
                                    lastBadHtml = url;
                            }
                        };

                        final MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.gettingTrackInfo = item;

                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final String title, final String album,
                                                      final String performer, final String year) {
                            // The listener clears the fetch fields straight away and posts the
                            // dialog work. A title that is missing or empty falls back to the
                            // playlist item's title.
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);

                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = performer;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the playlist's folder when it is set. For example,
                    // folder "audio" with URI "a.mp3" opens "audio/a.mp3". Any other non-live item
                    // is read by StreamInfoTask from its URI.
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            final String fileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            final String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = item.artist;
                                        trackInfoAlbum = item.album;
                                        trackInfoYear = item.year;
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
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_INFO);

                        Toast.makeText(Audio66605.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes. An unmatched
     * repeat mode falls back to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleMenu = subMenu.findItem(itemId);
                if (shuffleMenu != null) {
                    shuffleMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;

                        break;
                    }

                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;

                        break;
                    }

                    default: {
                        break;
                    }
                }

                repeatMenu = subMenu.findItem(itemId);
                if (repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track index comes from pendingTrackIndex, stored when the request was made. A denial
     * does nothing, and the pending request is cleared in every case, including the default one.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_SAVE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            case REQUEST_SAVE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: based on the manager's stored status, EXPANDED runs the
     * expansion again and SAVED reloads from the file. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio66605_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // Accepts a saved playlist up to 24 hours old.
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
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll position is read from the live ScrollView while the dialog is showing,
     * and stored in both the field and the bundle.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshActionNeeded);

        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless it is bound or being bound, and binds the cache service
     * unless it is bound. The receivers are registered once each with the local broadcast manager,
     * and the controls are refreshed.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            final Intent intent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            filter.addAction("com.brirotec.touba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brirotec.touba.Audio66605.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers. View references are dropped here, so
     * the next update looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio66605_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.audioConnection);

            // Both binding flags are reset, so the next onStart binds again.
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);

            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);

            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);

            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Defaults to TYPE_RINGTONE when the extra is missing, because getSoundTypeName
            // accepts only the three known types.
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's published playlist with the stored modes,
     * reconcile it with the service, and refresh the list. LOADED also saves it and updates the
     * controls, and EXPANDED stops the spinner. NOT_LOADED starts an expansion. SAVED does
     * nothing, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the playlist shown before this load.
                final boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // If the manager publishes no playlist, the current one stays and nothing else in
                // this branch runs.
                final Playlist filePlaylist = Audio66605_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            } else if ("com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist filePlaylist = Audio66605_PlaylistManager.getCurrentPlaylist();
                if (filePlaylist != null) {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if (!"com.brirotec.touba.Audio66605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brirotec.touba.Audio66605.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the bound service plays this screen's playlist. State changes
     * drive the buttons, the blinking label and the row refresh. Position, text and error
     * broadcasts update the seek bar and labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                intent.getIntExtra("com.brirotec.touba.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopStatusBlink();

                        // When playback stops, the title is cleared unless it already shows the
                        // no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }

                        break;

                    // Preparing shows the pause button before audio starts, so a second tap sends
                    // pause instead of play.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    default:
                        break;
                }

                // After any state change, the rows are redrawn so each one reflects the new state.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int currentPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);

                    String position = TimeFormatter.format(currentPosition);
                    setCurrentTime(position);
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped, a real title is
                // replaced by empty text instead of the new one.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brirotec.touba.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. syncCache does this, and doInBackground reads the activity's
         * playlist and services through it.
         */
        Audio66605 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object... args) {
            boolean shouldUpdateList = false;
            // With no playlist or no bound cache service, no pass runs and the result is false.
            final Playlist updatePlaylist = activity.playlist;

            if (updatePlaylist != null && activity.cacheService != null) {
                final boolean shouldDownload = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With the service on this playlist, its current item is the one to match.
                    // Otherwise rows are compared against AudioItem.empty().
                    final boolean serviceUpdating = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem audioItem = serviceUpdating ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem == null) {
                            continue;
                        }

                        final String itemUrl = nextItem.uri;
                        final boolean isCurrent = nextItem.isSameAs(audioItem);
                        if (activity.cacheService.hasCacheEntry(itemUrl)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                            // A downloaded flag is kept only while caching is enabled and the file
                            // exists. An entry in the DOWNLOADED state without the flag is
                            // promoted when its file is there, and otherwise reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!(shouldDownload && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(itemUrl, false);
                                    shouldUpdateList = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (shouldDownload && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(itemUrl, true);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                shouldUpdateList = true;
                            }

                            final CacheItem.CacheState nextState = cacheItem.state;
                            // Queued entries start downloading when auto-download is on. PLAYING
                            // or STREAMING left on any row that is not the service's current one
                            // becomes STOPPED.
                            if (autoDownload && nextState == CacheItem.CacheState.QUEUED) {
                                if (nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(nextItem.uri);
                                }
                            } else if ((nextState == CacheItem.CacheState.PLAYING
                                    || nextState == CacheItem.CacheState.STREAMING)
                                    && (!serviceUpdating || !isCurrent)) {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);

                                shouldUpdateList = true;
                            }
                        }

                        // The current row takes the service's live state: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. If the service is neither playing
                        // nor paused, the row is left unchanged.
                        if (serviceUpdating && isCurrent) {
                            final CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                playState = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setStatus(itemUrl, playState);
                            shouldUpdateList = true;
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled, by the same
                    // rules as above. Play states are not changed.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        final AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem == null) {
                            continue;
                        }

                        final String itemUrl = nextItem.uri;
                        if (activity.cacheService.hasCacheEntry(itemUrl)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

                            if (cacheItem.downloaded) {
                                if (shouldDownload && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setDownloaded(itemUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (shouldDownload && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(itemUrl, true);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }

                            shouldUpdateList = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }

            // The Boolean tells onPostExecute whether any entry changed, so the adapter is not
            // redrawn after a pass that changed nothing.
            return Boolean.valueOf(shouldUpdateList);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean shouldUpdateList = (Boolean) result;
            // Skipped after cancel, which syncCache and onStop both call, and skipped while the
            // list view is unset.
            if (!isCancelled() && shouldUpdateList && activity.trackList != null) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
