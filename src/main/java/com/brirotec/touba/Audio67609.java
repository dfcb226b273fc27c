/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and manages downloaded
 * copies through a bound AudioCacheService. The playlist comes from one of two places. Either
 * onCreate builds it straight from resource arrays, or it starts Audio67609_PlaylistManager to
 * load or expand it. In the second case the result comes back as local broadcasts to
 * PlaylistManagerReceiver, and the playlist itself is handed over through the manager's static
 * current-playlist slot. Once it arrives, the playlist goes into the RecyclerView adapter and is
 * passed to the player, whose state reaches the screen through the connection callback,
 * AudioServiceReceiver broadcasts and a one-second progress runnable. onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat
 * modes are kept in SharedPreferences.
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
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * context-menu listener, so every user action on the list or the controls lands in a method of
 * this class.
 */
public class Audio67609 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Managed dialog ids for showDialog and onCreateDialog. Id 3 is the indeterminate progress
     * dialog, and preparing it is what starts the background fetch. Id 2 shows the gathered
     * track-info fields once the fetch finishes.
     */
    private static final int DLG_TRACKINFO = 2;
    private static final int DLG_TRACKINFO_GETTING = 3;

    /**
     * Request codes are passed to requestPermissions and also kept in pendingRequestType.
     * onRequestPermissionsResult maps the first three back to the RingtoneManager sound types.
     * REQUEST_WRITE_SETTINGS is the startActivityForResult code for the system write-settings
     * screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. onContextItemSelected uses the group id to pick the action and reads
     * the item id as the playlist position, because every entry is added with the row position as
     * its item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACKINFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAYITEM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open track-info
     * dialog, its text and scroll offset, the status text and the refresh-menu flags survive
     * recreation.
     */
    private static final String ID_TRACKINFO_SHOWING = "ShowingTrackInfo";
    private static final String ID_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String ID_TRACKINFO_GETTING = "GettingTrackInfo";
    private static final String ID_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String ID_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String ID_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String ID_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String ID_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String ID_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String ID_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String ID_STATUS_TEXT = "StatusText";
    private static final String ID_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String ID_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String ID_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * These three keys go to the activity's own getPreferences file through saveListState, not to
     * the instance-state bundle. The two mode keys below go to the shared player preferences.
     */
    private static final String ID_LIST_INDEX = "listIndex";
    private static final String ID_PLAYSTATE = "playerState";
    private static final String ID_CURRENT_TRACK = "currentTrack";
    private static final String ID_REPEAT_MODE = "REPEAT_MODE";
    private static final String ID_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The same file name is sent with the save, load and expand requests, so all three read or
     * write one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio67609_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the maximum age sent with a normal playlist load,
     * and the one onRestart uses after a SAVED status.
     */
    private static final long DAY_IN_MILLISECS = 86400000L;

    /**
     * The first three actions are handled by Audio67609_PlaylistManager. ACTION_PLAY is used only
     * for the AudioService intent wrapped into the download-and-play PendingIntent.
     * ACTION_DOWNLOAD and ACTION_DELETE are sent to AudioCacheService when it is not bound.
     */
    private static final String ACTION_SAVE = "com.brirotec.touba.Audio67609.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.brirotec.touba.Audio67609.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brirotec.touba.Audio67609.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAY = "com.brirotec.touba.audio.action.PLAY";
    private static final String ACTION_DOWNLOAD = "com.brirotec.touba.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.brirotec.touba.AudioCache.action.DELETE";

    /**
     * Extra keys are shared with the services. EXTRA_TRACK_INDEX carries the playlist position to
     * play, and the autoplay extras pass a PendingIntent the cache service can fire once a
     * download completes.
     */
    private static final String EXTRA_TRACK_INDEX = "com.brirotec.touba.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.brirotec.touba.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.brirotec.touba.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.brirotec.touba.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.brirotec.touba.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.brirotec.touba.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.brirotec.touba.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.brirotec.touba.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.brirotec.touba.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static boolean sInitialized = true;
    /**
     * Static, so one gate instance is shared by every instance of this activity. shouldShowAds
     * consults it.
     */
    private static AdGate adHelper = new AdGate();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by the track-info dialog. They are filled either by
     * showTrackInfoDialog or by the TrackInfoTask listener in onPrepareDialog, read when the
     * dialog is prepared, and saved in the bundle so a recreated activity can redraw the same
     * dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown and
     * cleared once the result is delivered or the fetch is cancelled. onSaveInstanceState parcels
     * it so a fetch can be restarted after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The fetch in flight, if any. The progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Holds the URI of the last stream whose metadata fetch failed with error code -3 or -1.
     * isDifferentFromLastHtml compares against it, so that URI is not fetched again. It is
     * volatile, so a write from another thread is visible to the thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Set when the resource arrays describe an expandable playlist. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the player service are ready. It is
     * cleared after the service-connect or refreshPlaylistView branch that consumes it.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. When false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * Passed to StationNames.getName to build fallback share text when no track text can be built.
     */
    int currentListenerId = -1;

    /**
     * The activity's playlist. When the service already holds the same playlist, the service's
     * instance replaces this one, so both sides share current index and state.
     */
    private Playlist playlist;
    private PlaybackTimer cacheServiceListener;
    /**
     * pendingRequestType and pendingTrackIndex carry a ringtone request across permission dialogs
     * and the settings screen. -1 in either means no request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Both colors are replaced by applyThemeColors, which onCreate calls. shuffleActiveColor tints
     * the controls and active indicators, and inactiveColor tints idle indicators.
     */
    private int shuffleActiveColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindRequested stops onStart from issuing a second bind while a connection is still pending.
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate which sound and share entries the context menu offers, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * The visibility the next blink tick applies to the elapsed-time label.
     */
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent, read only on a fresh start. Either the player connection
     * callback or refreshPlaylistView consumes it and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Swaps the refresh item's view for a progress layout. If the menu has not been created yet,
     * it only records the request, and onCreateOptionsMenu replays it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Runs when the player service binds. It refreshes the controls, then reconciles the
     * activity's playlist with the service's one, then applies any queued auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar and buttons reflect the
            // service at once. refreshPlayerUi shows idle controls if the service is playing
            // another playlist.
            refreshPlayerUi();

            // A paused player on this playlist starts the blinking time label, matching what
            // AudioServiceReceiver does when a Paused state arrives.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If the service has no tracks, it receives this playlist without autoplay. If it
            // already holds the same playlist, the service's instance is adopted and given to the
            // adapter, so the list shows the service's live current index and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch-intent track takes priority over a pending refresh. Either way the
                // request is consumed, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the saved modes after the service is known, because the
            // fallback in getShuffleMode and getRepeatMode can consult the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It calls selectFile, then prefetch, then starts a cache
     * sync pass. CacheSyncTask does nothing while audioCacheService is null, so syncing only
     * becomes effective from here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.prefetch("Audio67609_cache.dat");
            syncCache();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops the listener along with the binding, so nothing from the old connection is
            // kept.
            cacheServiceListener = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible, using
     * titleBlinkVisible to decide which. It starts when playback pauses on this playlist and is
     * stopped by stopTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Stops the timer and forces the label visible, so it cannot be left hidden halfway through a
     * blink.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position into the seek bar and label, then reposts itself after 1000 ms,
     * but only while the service reports playing. Pausing or stopping therefore ends the loop, and
     * refreshPlayerUi restarts it. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Looks the seek bar up again on every call, because onStop nulls it. Without a service, or
     * when the service is on another playlist, all controls are reset to an idle "no track" state.
     * Otherwise the bar's max and progress and both time labels are filled from the service.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is overwritten only when no view is cached, no status is set, or the
            // status is the "no track" text. This keeps a message such as a service error in place
            // across refreshes.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // A duration of -1 shows "0:00" as the total. With a 185000 ms duration, TimeFormatter
            // produces the total label and the seek bar max is 185000.
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            // Starts the one-second ticker only while playing. progressUpdater keeps itself going
            // from then on.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Only user drags seek, and only when the service is playing this playlist. The time label
        // still follows the thumb in every case, so the user sees where the drag lands.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );

        updatePlayPauseButtons(audioService.isPlaying());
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
        return getString(R.string.Audio67609_activity_title);
    }

    /**
     * Ads are shown only when the static AdGate allows it for this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Row clicks pass the row position as the id. Negative ids are ignored and everything else
     * goes to playTrack.
     */
    @Override
    public final void onItemClick(int id) {

        if (id < 0) {
            return;
        }

        playTrack(id);
        String event = getEventName();
        String label = getString(R.string.Audio67609_activity_title);

    }

    /**
     * The playlist travels through the manager's static setter, not the intent, which carries only
     * the file name. The setter must therefore run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE, null, this, Audio67609_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio67609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     * A NOT_LOADED reply makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio67609_PlaylistManager.class);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
     * Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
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
     * Called with the result of a stream metadata fetch. The task fields are cleared at once, and
     * the dialog work is posted through the handler, which was created with the activity on its
     * main thread. For example, item title "Radio" and song "Tune" give the title "Radio", two
     * line breaks, then "Tune". The status, listener and bitrate lines are built only when station
     * info is present.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(
                new Runnable() {
                    public void run() {
                        removeDialog(DLG_TRACKINFO_GETTING);

                        String shoutcastInfo;
                        if (info == null || info == ShoutcastInfo.empty()) {
                            trackInfoTitle = item.title;
                            shoutcastInfo = "";
                        } else {
                            String LINE_SEPARATOR = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            shoutcastInfo = getString(info.status != 0
                                            ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline)
                                    + LINE_SEPARATOR + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                    + LINE_SEPARATOR + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                    + LINE_SEPARATOR + getString(R.string.metadata_max_listeners, info.maxListeners)
                                    + LINE_SEPARATOR + getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        // Artist, album and year are blanked, so onPrepareDialog hides those
                        // sections for streams. Only the item's own description is kept.
                        trackInfoShoutcast = shoutcastInfo;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DLG_TRACKINFO);
                        isDifferentFromLastHtml(item.uri);
                    }
                });
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist. The service's copy
     * is reshuffled only if its order differs from ours or we have none, so when both refer to the
     * same list it is not shuffled twice. The mode name is then saved with commit, which writes
     * synchronously.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Reads as (playlist present and orders differ) or playlist absent, because && binds
            // tighter than ||.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null && !servicePlaylist.hasSameOrder(playlist) || playlist == null)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(ID_PLAYLIST_MODE, shuffleMode.name());
                prefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the inactive tint. SHUFFLE only
     * changes the tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first, then to the local playlist, then redraws the
     * indicator and saves the mode name. The toast is shown only when a message is given, so
     * menu-driven changes stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(ID_REPEAT_MODE, repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The default label sits before OFF, so any value not listed falls through to the OFF
     * appearance. ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS keeps the normal repeat
     * drawable with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Hands the new playlist to the service, carrying over the service's current track.
    private void setCurrentPlaylist(final Playlist curPlaylist) {
        // Nothing happens without a service or an incoming playlist. After Playlist.sync(), if the
        // service's playlist does not match ours but is the same list as the incoming one, the
        // current index is rebuilt. The service's own index is kept when its item is the service's
        // current item. Otherwise the current item is looked up by item and then by URI. A service
        // playing an unrelated playlist makes this return early.
        if (audioService != null && curPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(curPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = curPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = curPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (curPlaylist.isValidIndex(index)) {
                        curPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state onto the incoming list before it is handed over,
                // so the adapter can mark the row correctly.
                curPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(curPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The saved preference wins. getSavedRepeatMode defaults to OFF whenever preferences exist, so
     * the playlist and service fallbacks are reached only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * One preference file, opened in mode 0 (MODE_PRIVATE), holds both modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.brirotec.touba.AudioActivity", 0);
    }

    /**
     * The stored string must be a RepeatMode constant name. valueOf throws
     * IllegalArgumentException for any other value, and a missing key reads as OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String mode = prefs.getString(ID_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        return repeatMode;
    }

    /**
     * The same rule applies as for repeat: a missing key reads as SEQUENTIAL, and any stored value
     * that is not a constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String shuffle = prefs.getString(ID_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }

        return shuffleMode;
    }



    /**
     * statusText is recorded even when the view is missing, because refreshPlayerUi and the
     * Stopped handling compare against it and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The label is looked up lazily and cached. onStop does not clear this one, so the same view
     * is reused until the activity is recreated.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Playing counts only if the service is on this playlist. Exactly one of play and pause is
     * shown, with the other set to GONE so it takes no space.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
     * The playlist index is set before the item is taken from the adapter, so an out-of-range id
     * can still move the cursor while playing nothing. When a service exists, it gets the playlist
     * and a play intent carrying the index. A bind with the same intent follows if the connection
     * was lost; otherwise the controls are refreshed.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(id) : null;

        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, id);

            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * From API 23, changing system sounds needs the user's explicit write-settings grant. Earlier
     * versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The request is stored first, so the permission callback can finish it. If storage permission
     * is missing, a rationale dialog may be shown before the system prompt, with the request type
     * as the request code. If it is already granted, the sound is set at once and the pending
     * request is cleared.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog passes one listener for both buttons, so the
                                // button code decides. Only the positive button goes on to the
                                // system prompt.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio67609.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;

                                    // Any button other than OK, including a neutral one, is
                                    // treated like Cancel and drops the pending request.
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks before opening the system write-settings screen for this package. The screen's result
     * returns to onActivityResult, which checks the grant again and continues with the storage
     * permission step. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brirotec.touba"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * A null manager counts as having telephony. Only PHONE_TYPE_NONE reports no phone, which
     * hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the ringtone, notification and alarm constants are accepted, and anything else throws
     * IllegalArgumentException. SetRingtoneReceiver defaults a missing type extra to
     * TYPE_RINGTONE, so its messages always name a valid type.
     */
    private String getSoundTypeName(int soundType) {
        int soundTypeId = R.string.ringtone;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(soundTypeId);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live item,
     * and telephony when the target is a ringtone. Each failed check shows a long toast and stops.
     * The real work happens in SetRingtoneService, and its outcome comes back to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int position, int soundType) {
        boolean externalStorageAvailable = isExternalStorageMounted();
        if (!externalStorageAvailable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(setRingtoneIntent);
    }

    /**
     * The central gate for driving the player from this screen. It needs a service, a playlist,
     * and the service holding the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty name, and then checks the resolved path on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null URI and true when the URI differs from the last failed one.
     * onPrepareDialog uses it to skip a metadata fetch for a stream that last failed with code -3
     * or -1.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        if (uri == null) {
            return false;
        }

        return !uri.equals(lastBadHtml);
    }

    /**
     * -1 means no toolbar color was given, so the control bar keeps its background. The accent
     * color always goes on to applyThemeColors.
     */
    @Override
    protected final void applyColors(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout llPlayerControls = findViewById(R.id.music_controls);
            if (llPlayerControls != null) {
                llPlayerControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * The parameter is reused as a temporary for the theme resource id. For -1, the active color
     * becomes the toolbar theme's text color, or stays as it is if the theme attribute is missing
     * (id 0). The inactive color defaults to the active one and, when the theme exists, becomes
     * its secondary text color. Every control is then tinted.
     */
    private void applyThemeColors(int shuffleActiveColor) {
        if (shuffleActiveColor == -1) {
            shuffleActiveColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (shuffleActiveColor != 0) {
                shuffleActiveColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, shuffleActiveColor)
                );
                this.shuffleActiveColor = shuffleActiveColor;
            }
        } else {
            this.shuffleActiveColor = shuffleActiveColor;
        }

        inactiveColor = this.shuffleActiveColor;
        shuffleActiveColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (shuffleActiveColor != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, shuffleActiveColor),
                    this.shuffleActiveColor
            );
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.shuffleActiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.shuffleActiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playingTextView = (TextView) findViewById(R.id.track_title);
        if (playingTextView != null) {
            playingTextView.setTextColor(this.shuffleActiveColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.shuffleActiveColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.shuffleActiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.shuffleActiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.shuffleActiveColor);
        }
    }

    /**
     * Builds the managed dialogs. The progress dialog's cancel stops the running fetch. The
     * track-info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it,
     * and both of its exits clear showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (dialogId) {
            case DLG_TRACKINFO_GETTING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // A cancel with no fetch in flight changes no state. Otherwise the
                                // task is interrupted and the managed dialog removed, so the next
                                // showDialog builds and prepares a fresh one.
                                if (trackInfoTask == null) {
                                    return;
                                }

                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DLG_TRACKINFO_GETTING);
                            }
                        }
                );
                break;
            }

            case DLG_TRACKINFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * resultCode is not used; the grant is checked again instead. A grant continues the stored
     * request into the storage-permission step, and a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves OK and Cancel, so callers must tell the buttons apart by their
     * which value.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * An invalid position or missing playlist leaves the menu empty. Each entry carries the row
     * position as its item id. Cache entries appear only for downloadable, non-live items while
     * the cache service is bound. Pause appears only while playing, and stop only when this row is
     * the service's current track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            // Cache entries follow the item's copy: play or delete it, cancel it while it
            // downloads, otherwise stream or download it.
            if (audioCacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService.getItem(audioItem.uri);
                if (cacheItem.downloaded) {
                    menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_PLAYITEM, position, 0, R.string.audio_context_menu_play_stream);
                    menu.add(MENU_GROUP_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(MENU_GROUP_PLAYITEM, position, 0, R.string.audio_context_menu_play_stream);
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    if (audioService.isPlaying())
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind is offered for every downloadable, non-live item. onContextItemSelected
                // resets the stored cache progress even for tracks that are not playing.
                menu.add(MENU_GROUP_RESET, position, 0, R.string.audio_context_menu_rewind);
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, so devices with PHONE_TYPE_NONE never see
        // it.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text from the item. For example, title "Song", album "A", no artist and year
     * "2" give "Song (A, 2)", and a remote item then gets a space and its URI. An item without a
     * title falls back to its URI. The result is always wrapped in the listening_to string.
     */
    private String buildListeningToText(AudioItem item) {
        String listeningToText = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                listeningToText = itemTitle;

                if (haveAlbum || haveArtist || haveYear) {
                    listeningToText += " (";
                    if (haveAlbum) {
                        listeningToText += album;
                        if (haveArtist) {
                            listeningToText += ", " + artist;
                        }
                        if (haveYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (haveArtist) {
                        listeningToText += artist;
                        if (haveYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (haveYear) {
                        listeningToText += year;
                    }
                    listeningToText += ")";
                }

                if (item.isRemote()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += item.uri;
                }
            } else {
                String listenerUri = item.uri;
                if (listenerUri != null && listenerUri.length() > 0) {
                    listeningToText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * The item id is the row position set when the menu was built. -1 marks entries this class did
     * not create, which go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog. The fetch itself starts when
            // onPrepareDialog prepares that dialog.
            case MENU_GROUP_TRACKINFO:
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                pendingTrackInfoItem = audioItem;
                showDialog(DLG_TRACKINFO_GETTING);
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAYITEM:
                playTrack(position);

                String event = getEventName();
                String label = getString(R.string.Audio67609_activity_title);
                break;

            // Pause and stop act only on the row the service is currently on in this playlist.
            // startPosition and autoplay are reset before the intent is sent.
            case MENU_GROUP_PAUSE:
                if (audioService == null || playlist == null) {
                    break;
                }

                if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                    break;
                }

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;

            case MENU_GROUP_STOP:
                if (audioService == null || playlist == null) {
                    break;
                }

                if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                    break;
                }

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;

            // The service seeks to 0 only when this row is its current track. The stored cache
            // progress for the URI is reset whenever the cache service is bound, and the list is
            // redrawn if either step ran.
            case MENU_GROUP_RESET:
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean resetService = true;
                if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                    resetService = false;
                } else if (!playlist.isCurrentIndex(position)) {
                    resetService = false;
                }

                if (resetService) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                }

                if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    resetService = true;
                }

                if (resetService) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Live streams and non-downloadable items are skipped. The bound cache service is
            // called directly, and otherwise an intent starts the service with autoplay off.
            case MENU_GROUP_DOWNLOAD:
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.uri);
                } else {
                    intent = new Intent(
                            ACTION_DOWNLOAD,
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                    intent.putExtra(EXTRA_AUTOPLAY, false);
                    startService(intent);
                }
                break;

            // Builds an AudioService play intent carrying the row, player type 0, playlist id,
            // manager prefix and title. It is wrapped in a PendingIntent that the cache service
            // fires after the download. Each PendingIntent gets a fresh request code from
            // IdGenerator, because PendingIntents with equal intents and the same code are shared
            // and keep the first extras.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                final int DOWNLOAD_REQUEST = IdGenerator.next();
                final Playlist downloadPlaylist = playlist;
                final String audioTitle = audioItem.title;

                Intent downloadIntent = new Intent(
                        Audio67609.ACTION_PLAY,
                        null,
                        Audio67609.this,
                        AudioService.class);
                downloadIntent.putExtra(Audio67609.EXTRA_TRACK_INDEX, position);
                downloadIntent.putExtra(Audio67609.EXTRA_PLAYER_TYPE, 0);
                if (downloadPlaylist != null) {
                    downloadIntent.putExtra(Audio67609.EXTRA_PLAYLIST_ID, downloadPlaylist.id);
                }
                downloadIntent.putExtra(Audio67609.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio67609_PlaylistManager.getPrefix());
                if (audioTitle != null && !audioTitle.isEmpty()) {
                    downloadIntent.putExtra(Audio67609.EXTRA_TITLE, audioTitle);
                }

                // The load intent for the stored playlist file also travels as a PendingIntent
                // extra on the play intent.
                Intent savePlaylistIntent = Audio67609_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                PendingIntent loadPlaylistIntent = PendingIntent.getService(
                        Audio67609.this,
                        IdGenerator.next(),
                        savePlaylistIntent,
                        0);
                downloadIntent.putExtra(Audio67609.EXTRA_PLAYLIST_LOAD_INTENT, loadPlaylistIntent);

                PendingIntent autoplayIntent = PendingIntent.getService(
                        this,
                        DOWNLOAD_REQUEST,
                        downloadIntent,
                        0);
                if (autoplayIntent != null) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent downloadAudioCacheIntent = new Intent(
                                ACTION_DOWNLOAD,
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        downloadAudioCacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        downloadAudioCacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                        downloadAudioCacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        startService(downloadAudioCacheIntent);
                    }

                    getEventName();
                    getString(R.string.Audio67609_activity_title);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }

                break;

            // Deletes through the bound cache service, or by starting it with ACTION_DELETE when
            // it is not bound.
            case MENU_GROUP_DELETE:
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                    intent = new Intent(
                            ACTION_DELETE,
                            null,
                            this.getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                    startService(intent);
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case MENU_GROUP_CANCEL:
                if (playlist == null || audioCacheService == null) {
                    break;
                }

                audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                audioCacheService.cancelDownload(audioItem.uri);
                break;

            // Chain for each sound type: requestWriteSettingsPermission, then onActivityResult,
            // then setRingtoneWithPermission, then onRequestPermissionsResult, then
            // setTrackAsSound. When a step's grant is already present, that step is skipped.
            case MENU_GROUP_RINGTONE:
                if (!ringtoneMenuEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                } else {
                    setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (!notificationMenuEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                } else {
                    setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                }
                break;

            case MENU_GROUP_ALARM:
                if (!alarmMenuEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                } else {
                    setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, position);
                }
                break;

            // Shares the item's listening text through a plain-text ACTION_SEND chooser. A missing
            // playlist or item gives a toast instead.
            case MENU_GROUP_SHARE:
                if (!shareMenuEnabled) {
                    break;
                }

                intent = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String listeningToText = buildListeningToText(audioItem);

                        if (listeningToText.length() == 0) {
                            String unknownStationName = StationNames.getName(this, currentListenerId);
                            listeningToText = getString(R.string.listening_to, unknownStationName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The expander carries only the key, modes and id, and is handed to the manager through the
     * static setter before startService. The manager reads the four resource arrays, saves
     * afterwards, and answers with PLAYLIST_EXPANDED or ERROR, both of which stop the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND, null, this.getApplicationContext(), Audio67609_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio67609/playlist_32";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();

        Audio67609_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67609_track_files);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67609_track_titles);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67609_track_descriptions);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67609_track_types);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.brirotec.touba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter, and later calls swap in the current playlist. Queued
     * auto-play runs only if the service is stopped, or paused on another playlist, so a track
     * already running is not interrupted. autoPlayTrack is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67609);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCache();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean wasPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingCurrentPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            boolean wasPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingCurrentPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // refreshPending is cleared only when one of the two auto-play branches ran. With neither
        // pending, the method returns above.
        refreshPending = false;
    }

    /**
     * Restarts the pass that lines the cache entries up with the files and the player.
     */
    private void syncCache() {
        // A pass still running is cancelled first, so at most one pass runs at a time. A new
        // instance is needed because an AsyncTask can execute only once. owner must be set before
        // execute, because doInBackground reads it.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Reads the position saved by saveListState from this activity's own preferences; 0 when none
     * is stored.
     */
    private void restoreListPosition() {
        SharedPreferences defaultPrefs = getPreferences(MODE_PRIVATE);
        if (defaultPrefs != null) {
            int listIndex = defaultPrefs.getInt(ID_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, and when a playlist exists also its playback state name
     * and current index. NO_POSITION, for example with an empty list, is saved as 0. Nothing is
     * written when there is no layout manager.
     */
    private void saveListState() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences defaultPrefs = getPreferences(MODE_PRIVATE);
            if (defaultPrefs != null) {
                SharedPreferences.Editor editor = defaultPrefs.edit();
                if (editor != null) {
                    editor.putInt(ID_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(ID_PLAYSTATE, playlist.playbackState.name());
                        editor.putInt(ID_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The play button hands the playlist to the service and plays its current index, or 0 when
     * there is no playlist. Prev and next go to the service only while it plays this playlist.
     * Otherwise they just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService == null) {
                    break;
                }

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(playIntent);

                String event = getEventName();
                String label = getString(R.string.Audio67609_activity_title);

                break;

            case R.id.stop:
                if (audioService == null) {
                    break;
                }

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                break;

            case R.id.pause:
                if (audioService == null) {
                    break;
                }

                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                break;

            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between the two modes and announces the change with a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Inflates the control bar, wires the buttons and the list, then restores dialog and menu
     * state from the bundle. The playlist is then either built synchronously from resources,
     * requested from the manager, or awaited if the manager is already busy. Theme colors are
     * applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio67609_activity_title);

        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own root id instead of taking
            // the stub's id.
            playerControlsStub.setInflatedId(-1);
            View playerControlsView = playerControlsStub.inflate();
            if (playerControlsView == null) {
                playerControlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ID_TRACKINFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(ID_LAST_BAD_7_HTML);

            pendingTrackInfoItem = savedInstanceState.getParcelable(ID_TRACKINFO_GETTING);
            // A track-info dialog that was showing, or a fetch still pending, counts as track info
            // to restore.
            trackInfoPending = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(ID_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(ID_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(ID_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(ID_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(ID_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(ID_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(ID_TRACKINFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(ID_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(ID_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(ID_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(ID_PLAYLIST_IS_EXPANDABLE);
        }

        Intent activityIntent = getIntent();
        // The launch extra is read only on a fresh start. A recreation therefore does not queue
        // the same track again.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            activityIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        refreshPending = false;

        // When the manager is idle, an expandable list is loaded from file with a one-day limit,
        // or with 0 when restoring track info. A non-expandable list is built from the resource
        // arrays at once and shown.
        if (!Audio67609_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67609_track_types, R.array.Audio67609_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean restoringTrackInfo = showingTrackInfo || trackInfoPending;
                long maxAge;
                if (restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = DAY_IN_MILLISECS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio67609/playlist_32";
                Playlist.PlaylistExpander resourceExpander = pe.fromResources(this, R.array.Audio67609_track_files, R.array.Audio67609_track_titles, R.array.Audio67609_track_descriptions, R.array.Audio67609_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is busy, its broadcast will deliver the playlist. Here the menu
            // flags are set only on a fresh start, and the spinner is shown if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio67609_track_types, R.array.Audio67609_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio67609_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Checks the submenu radio item matching the current shuffle and repeat modes before the menu
     * opens. Unknown repeat values fall through to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int shuffleId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(shuffleId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeat) {
                    default:
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh item is cached only when the
     * refresh action is needed, and any spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The granted path uses pendingTrackIndex saved by the requester. The pending request is
     * cleared on every path, including denial and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If the user denies the permission, request is cancelled and grantResults
                // is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                // If the user denies the permission, request is cancelled and grantResults
                // is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                // If the user denies the permission, request is cancelled and grantResults
                // is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fills the track-info view each time the dialog is shown. A section's heading, divider and
     * text are shown only when its field is non-empty. Preparing the progress dialog instead
     * starts the matching background fetch.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DLG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore scroll is posted, so it runs after the text has been
                            // laid out and the saved offset can be reached.
                            scrollView.post(
                                    new Runnable() {
                                        public void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DLG_TRACKINFO_GETTING) {
            // Live streams use MetadataFetchTask, unless their URI last failed, in which case the
            // dialog opens at once with empty info. Asset items use AssetInfoTask on an opened
            // file descriptor, and other items use StreamInfoTask. A missing pending item, for
            // example after recreation without one, removes the dialog and shows a toast.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(
                                new MetadataFetchTask.Listener() {
                                    public void onShoutcastInfo(ShoutcastInfo info) {
                                        showTrackInfoDialog(item, info);
                                    }

                                    public void onError(String url, int errorCode) {
                                        // The address is kept only for error codes -3 and -1.
                                        if (errorCode == -3 || errorCode == -1)
                                            lastBadHtml = url;
                                    }
                                });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                        showTrackInfoDialog(item, shoutcastInfo);
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                        // The result may arrive off the main thread, so the dialog fields are set
                        // inside a runnable posted to the handler.
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            public void run() {
                                                // The title is the item's.
                                                removeDialog(DLG_TRACKINFO_GETTING);
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = artist;
                                                trackInfoAlbum = album;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DLG_TRACKINFO);
                                            }
                                        });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path. Folder "audio" with URI
                            // "a.mp3" opens "audio/a.mp3", and a null or empty folder opens
                            // "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            public void run() {
                                                removeDialog(DLG_TRACKINFO_GETTING);

                                                Toast.makeText(Audio67609.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                public void run() {
                                    removeDialog(DLG_TRACKINFO_GETTING);
                                    Toast.makeText(Audio67609.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        }
    }

    /**
     * Shuffle items report unhandled, so the superclass also sees them. Repeat items are handled
     * only when a playlist exists. Refresh saves the list position before expanding, so
     * refreshPlaylistView can restore it once the expanded list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service has a track, the text is its now-playing text plus the URI for
            // remote items. Otherwise the playlist's current item is described. Empty text falls
            // back to the station name.
            case R.id.share: {
                String listeningToText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    boolean hasTitle = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track));
                    listeningToText = hasTitle ? getString(R.string.listening_to, title) : "";
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isRemote()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToText = buildListeningToText(playlist.getCurrentItem());
                }

                if (listeningToText.length() == 0) {
                    String unknownStationName = StationNames.getName(this, currentListenerId);
                    listeningToText = getString(R.string.listening_to, unknownStationName);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
            }
            break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();

                String event = getEventName();
                String label = getString(R.string.Audio67609_activity_title);
                break;

            default:
                handled = false;
        }

        // Items not handled here still reach the superclass's options handling.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any track-info fetch and drops the service reference before teardown. The binding
     * itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Only expandable playlists react. An EXPANDED status re-expands from resources, and a SAVED
     * status reloads the file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio67609_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live dialog at save time. A closed dialog leaves the last
     * value unsaved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(ID_TRACKINFO_GETTING, pendingTrackInfoItem);
        }
        savedInstanceState.putString(ID_LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(ID_TRACKINFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(ID_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(ID_TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(ID_TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(ID_TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(ID_TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(ID_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(ID_TRACKINFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(ID_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(ID_REFRESH_ACTION_NEEDED, needRefreshAction);
        savedInstanceState.putBoolean(ID_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(ID_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with the START action and player type 0 unless a bind is already done or
     * pending. It then binds the cache service and registers the three local receivers once each;
     * onStop unregisters them and nulls the fields. Controls are refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.brirotec.touba.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brirotec.touba.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brirotec.touba.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the sync
     * pass, unbinds both services and unregisters the receivers. The cached title view and seek
     * bar are nulled so the next refresh finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean save = !Audio67609_PlaylistManager.isSaving(this);
            if (save) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position on every pause, so both restoreListPosition and a later refresh
        // start from the same row.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Reports SetRingtoneService's success or failure with a toast naming the sound type from the
     * intent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.brirotec.touba.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.brirotec.touba.SetRingtoneService.RINGTONE_SET".equals(action)) {
                showToast(getString(R.string.sound_set, getSoundTypeName(type)));
            } else if ("com.brirotec.touba.SetRingtoneService.ERROR".equals(action)) {
                showToast(getString(R.string.unable_to_set_sound, getSoundTypeName(type)));
            }
        }
    }

    /**
     * Handles playlist manager replies. LOADED and EXPANDED decide whether the service was on this
     * playlist before the swap: true when it has no playlist or the same one. The new list is
     * taken from the manager's static slot and given the saved modes, then handed over and shown.
     * LOADED also saves the list and refreshes the controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean wasPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio67609_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    setCurrentPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from resources.
                expandPlaylist();
            } else if ("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio67609_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    setCurrentPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brirotec.touba.Audio67609.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.brirotec.touba.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                    // Only ERROR_EXPANDING has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this playlist. STATE_CHANGED
     * updates the buttons, progress, blinking and title, and then redraws the list so rows show
     * the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {

                return;
            }

            if ("com.brirotec.touba.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.brirotec.touba.extra.STATE");
                int playType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must be a PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // A stop resets progress and the buttons, then blanks the title unless it
                    // already shows "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String publicStatus = "";
                            setTrackTitle(publicStatus);
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brirotec.touba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brirotec.touba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.brirotec.touba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track". When the service is stopped and the title is not
                // "no track", new text is replaced with an empty string, matching the Stopped
                // handling above.
                String textValue = intent.getStringExtra("com.brirotec.touba.extra.NOW_PLAYING_TEXT");
                if (textValue == null || textValue.length() == 0) {
                    textValue = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    textValue = "";
                }
                setTrackTitle(textValue);
            } else if ("com.brirotec.touba.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brirotec.touba.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brirotec.touba.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * The raw AsyncTask reads owner's fields from a background thread. Its Boolean result tells
     * onPostExecute whether any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio67609 owner;

        @Override
        protected final void onCancelled() {
        }

        // Brings the cache entries of the playlist's tracks in line with the files on disk
        // and with the player's current state.
        @Override
        protected final Object doInBackground(Object[] params) {
            // With a bound player, each entry is checked against the disk and against what the
            // player is doing. Without one, only the downloaded flags are reconciled.
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used in place
                    // of the service's current item.
                    AudioItem playingTrack = isCurrentPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }

                        String uri = listItem.uri;
                        boolean playingThisTrack = listItem.isSameAs(playingTrack);

                        if (owner.audioCacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // The downloaded flag is cleared when caching is off or the file
                                // is gone. For example, an entry flagged downloaded whose file was
                                // removed becomes not downloaded.
                                if (!(storageReady && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued non-live, downloadable items are
                            // started. PLAYING or STREAMING left on any track the player is not on
                            // becomes STOPPED.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                    owner.audioCacheService.downloadFile(listItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !playingThisTrack)) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The track the player is on gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused.
                        if (isCurrentPlaylist && playingThisTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem listItem = owner.playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }

                        String uri = listItem.uri;
                        if (owner.audioCacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // Entries that are already consistent are skipped with continue, so
                            // changed is set only when a flag or state was rewritten.
                            if (cacheItem.downloaded) {
                                if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the main thread. The list is redrawn only for an uncancelled pass that changed
         * something while the RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
